package com.velrovia.standby_vanilla.fragments;

import androidx.fragment.app.Fragment;

/**
 * Only its name is used, as part of a "lastrefresh_" preference key.
 */
public class GroupsDetailsFragment extends Fragment {
}
