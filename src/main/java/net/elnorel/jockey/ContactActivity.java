package net.elnorel.jockey;

/** Shows its text as AboutActivity does. */
public class ContactActivity extends AboutActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact;
    }
}
