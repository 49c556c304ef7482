package com.velrovia.standby_vanilla.jackson;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Generic type token for reading State values, used as an anonymous subclass.
 */
public abstract class TypeUtil<T> extends TypeReference<T> {
}
