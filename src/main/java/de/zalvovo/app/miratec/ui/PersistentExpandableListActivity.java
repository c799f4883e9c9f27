package de.zalvovo.app.miratec.ui;

import android.app.ExpandableListActivity;

/**
 * The expandable list activity that the meal menu is built on.
 */
public class PersistentExpandableListActivity extends ExpandableListActivity {
}
