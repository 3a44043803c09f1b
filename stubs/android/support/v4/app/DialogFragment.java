/*
 * Stand-in for the support library's DialogFragment (android.support.v4.app), which no served
 * package holds: a thin class over the platform DialogFragment.
 */
package android.support.v4.app;

/**
 * Unlike the support library's DialogFragment, which extends the support Fragment, this one
 * extends the platform class.
 */
public class DialogFragment extends android.app.DialogFragment {
}
