/*
 * Static one-line pass-throughs to platform, Material and Play services methods: errno checks on
 * ErrnoException, finishing an AppMeasurementJobService job, FAB elevation and animator, chip
 * outlines, root window insets and AppBarLayout focus flags. Each method forwards its arguments
 * and returns what the callee returns, and none keeps state.
 */
package jp.co.obroto.hwsearch;

import android.animation.StateListAnimator;
import android.app.job.JobParameters;
import android.system.ErrnoException;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;

import com.google.android.gms.measurement.AppMeasurementJobService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class WebViewApiModelHelper {
    public static boolean isErrnoException(Object o) {
        // instanceof is false for null, so this returns true only for a real ErrnoException.
        return o instanceof ErrnoException;
    }

    public static ErrnoException asErrnoException(Object o) {
        // Any other type throws ClassCastException and null stays null, so check with
        // isErrnoException first.
        return (ErrnoException) o;
    }

    public static int getErrno(ErrnoException e) {
        return e.errno;
    }

    public static void finishJob(AppMeasurementJobService appMeasurementJobService, JobParameters jobParameters, boolean needsReschedule) {
        // needsReschedule true asks JobScheduler to run the job again later; false marks it done.
        appMeasurementJobService.jobFinished(jobParameters, needsReschedule);
    }

    public static float getElevation(FloatingActionButton floatingActionButton) {
        return floatingActionButton.getElevation();
    }

    public static float getTranslationZ(FloatingActionButton floatingActionButton) {
        return floatingActionButton.getTranslationZ();
    }

    public static void setFabStateListAnimator(FloatingActionButton floatingActionButton, StateListAnimator stateListAnimator) {
        floatingActionButton.setStateListAnimator(stateListAnimator);
    }

    public static void setChipOutlineProvider(Chip chip, ViewOutlineProvider viewOutlineProvider) {
        chip.setOutlineProvider(viewOutlineProvider);
    }

    public static void invalidateChipOutline(Chip chip) {
        chip.invalidateOutline();
    }

    public static WindowInsets getRootWindowInsets(View snackbarBaseLayout) {
        // Returns null while the view is not attached to a window.
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static void setKeyboardNavigationCluster(
            final AppBarLayout appBarLayout, final boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void setTouchscreenBlocksFocus(
            final AppBarLayout appBarLayout, final boolean isTouchscreenBlocksFocus) {
        appBarLayout.setTouchscreenBlocksFocus(isTouchscreenBlocksFocus);
    }
}
