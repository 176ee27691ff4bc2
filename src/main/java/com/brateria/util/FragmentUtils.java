package com.brateria.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {
    /**
     * Gets arguments.
     * If no arguments exists at the time of the request, one is created
     * and associated with this fragment.
     *
     * @return the arguments
     */
    public static Bundle requireArguments(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        return args;
    }

    /**
     * Use instead of {@link DialogFragment#show(FragmentManager, String)}, which does
     * not allow state loss on commit.
     *
     * @param fragmentManager {@link FragmentManager}. Usually from {@link FragmentActivity#getSupportFragmentManager()}.
     * @param fragment        {@link DialogFragment}
     * @param tag             Tag identifying the added fragment.
     */
    public static void showAllowingStateLoss(FragmentManager fragmentManager, DialogFragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(fragment, tag);
        // Commits even if the activity state has already been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * @param <A> Type of the instance
     * @return null if the instance cannot be found.
     */
    public static <A> A findTargetInstance(Fragment fragment, Class<A> instanceClass) {
        A targetInstance = null;
        FragmentActivity activity = fragment.getActivity();

        Object target = fragment.getTargetFragment();
        if (target != null && instanceClass.isAssignableFrom(target.getClass())) {
            targetInstance = instanceClass.cast(target);
        } else if (activity != null && instanceClass.isAssignableFrom(activity.getClass())) {
            targetInstance = instanceClass.cast(activity);
        }

        return targetInstance;
    }

    /**
     * Finds the fragment with the given tag, or creates and adds it.
     *
     * @param activity      {@link android.support.v4.app.FragmentActivity}
     * @param tag           Unique tag assigned to {@code fragmentClass}
     * @param fragmentClass {@link Class} of the fragment to return.
     */
    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F findOrCreate(FragmentActivity activity, String tag,
                                                      Class<F> fragmentClass) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();

        Fragment helperFragment = fragmentManager.findFragmentByTag(tag);

        //Create if doesn't exist yet
        if (helperFragment == null) {
            helperFragment = Fragment.instantiate(activity, fragmentClass.getName());
            fragmentManager
                    .beginTransaction()
                    .add(helperFragment, tag)
                    .commit();
        }

        return (F) helperFragment;
    }

    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F findOrCreate(Fragment fragment, String tag,
                                                      Class<F> fragmentClass) {
        Fragment helperFragment = findOrCreate(fragment.getActivity(), tag, fragmentClass);
        helperFragment.setTargetFragment(fragment, /* requestCode */ 0);
        return (F) helperFragment;
    }
}
