/*
 * Shows this dialog fragment with a commit that allows state loss. Before adding itself to the
 * transaction, it sets the same shown flags that DialogFragment keeps for a normal show.
 */
package android.support.v4.app;

/** DialogFragment that can be shown with a commit that allows state loss,
 * either through a given {@link android.support.v4.app.FragmentTransaction} or a {@link android.support.v4.app.FragmentManager}.
 */
public class StatelessDialogFragment extends DialogFragment {

    public int showAllowingStateLoss(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        mShownByMe = true;
        transaction.add(this, tag);
        mViewDestroyed = false;
        // The id from commitAllowingStateLoss is stored in mBackStackId and returned. The
        // FragmentManager overload below discards its commit id.
        mBackStackId = transaction.commitAllowingStateLoss();
        return mBackStackId;
    }

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        mDismissed = false;
        mShownByMe = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
