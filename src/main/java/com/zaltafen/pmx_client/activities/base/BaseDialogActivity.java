/*
 * Dialog-style fragment host built on BaseFragmentActivity. onCreate inflates dialog_base_layout,
 * locks orientation, finds the header views and fills them from the launch extras. Only then does
 * the first fragment go into the R.id.replace_fragment container. Every fragment change goes
 * through one of four replace helpers. They differ only in whether they add slide animations and a
 * back-stack entry before the shared replace-and-commit step. getDialogIntent writes the same two
 * extras that handleIntentExtras reads, so a subclass can open another dialog activity with its
 * own header.
 */
package com.zaltafen.pmx_client.activities.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.IconView;

/**
 * Dialog-styled host that opens on LoginFragment and takes its header title and icon from
 * the launching Intent.
 */
public class BaseDialogActivity extends BaseFragmentActivity implements ProgressDialogInterface {

    public static final String INTENT_EXTRA_TITLE = "dialog_header_title";
    public static final String INTENT_EXTRA_ICON = "dialog_header_icon";

    private TextView mDialogTitle;
    private IconView mDialogTitleIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base_layout);
        setOrientation();
        // initViews has to run before handleIntentExtras, which writes into the two header views
        // it finds.
        initViews();
        handleIntentExtras(getIntent().getExtras());
        // Plain replace with no back stack, so Back from the first fragment finishes the activity.
        // A recreated activity keeps the fragments and back stack the system restored.
        if (savedInstanceState == null) {
            replaceFragment(new LoginFragment());
        }
    }

    @Override
    protected void setOrientation() {
        if (getResources().getBoolean(R.bool.activity_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void initViews() {
        mDialogTitle = (TextView) findViewById(R.id.dialog_header_title);
        mDialogTitleIcon = (IconView) findViewById(R.id.dialog_header_icon);
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAnimated(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first pair animates the forward replace and the second pair plays when Back pops it.
        // The pop pair only shows when the entry is on the back stack.
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                R.anim.slide_right_in, R.anim.slide_right_out);
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAddBackstack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A null name means the entry is popped only in turn by Back, not by name.
        transaction.addToBackStack(null);
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAddBackstackAnimated(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                R.anim.slide_right_in, R.anim.slide_right_out);
        transaction.addToBackStack(null);
        commitReplaceTransaction(fragment, transaction);
    }

    private void commitReplaceTransaction(Fragment fragment, FragmentTransaction transaction) {
        transaction.replace(R.id.replace_fragment, fragment);
        // commit() is asynchronous and throws IllegalStateException if called after the activity
        // has saved its state.
        transaction.commit();
    }

    private void handleIntentExtras(Bundle extras) {
        // Without extras the header keeps its layout defaults. With extras but a missing key,
        // getString yields null, which is passed to setText and setIcon as is.
        if (extras != null) {
            mDialogTitle.setText(extras.getString(INTENT_EXTRA_TITLE));
            mDialogTitleIcon.setIcon(extras.getString(INTENT_EXTRA_ICON));
        }
    }

    protected Intent getDialogIntent(Class activityClass, String extraTitle, String extraIcon) {
        // activityClass is not checked; only a target that reads these two keys shows the header.
        Intent intent = new Intent(BaseDialogActivity.this, activityClass);
        intent.putExtra(INTENT_EXTRA_TITLE, extraTitle);
        intent.putExtra(INTENT_EXTRA_ICON, extraIcon);
        return intent;
    }

    public void onClickDialogClose(View view) {
        finish();
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
