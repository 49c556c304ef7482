package com.velrovia.standby_vanilla.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velrovia.standby_vanilla.util.L;

import java.util.List;

/**
 * Generic {@link ArrayAdapter} implementation for model classes.
 * <p/>
 * Allows for easy setting of data after initialization.
 */
public abstract class ModelListAdapter<ModelClass> extends ArrayAdapter<ModelClass> {

    /**
     * Constructor that will leave the adapter empty
     */
    public ModelListAdapter(final Context context) {
        // Delegates with null, which setData treats as an empty list.
        this(context, null);
    }

    /**
     * Constructor that will set the given elements in the adapter
     *
     * @param context
     * @param elements the elements to show, may be null
     */
    public ModelListAdapter(final Context context, List<ModelClass> elements) {
        // Layout resource 0 leaves the default ArrayAdapter row inflation with no layout, so
        // subclasses need to provide their own row views.
        super(context, 0);
        setData(elements);
    }

    /**
     * Replaces the content of this adapter with the given elements
     * and notifies the parent once.
     *
     * @param elements the elements to show, may be null
     */
    public void setData(List<ModelClass> elements) {
        // Old content is always cleared first, so a null list leaves the adapter empty rather than
        // keeping stale rows. The change is reported once, at the end.
        L.d("setData");

        /**
         * Remove all previous included objects
         */
        clear();

        /**
         * Make sure if the given elements aren't null, and add them all
         */
        if (elements != null) {
            addAll(elements);
        }

        /**
         * Notify the parent about any changes in the data
         */
        notifyDataSetChanged();
    }
}
