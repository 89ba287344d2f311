/*
 * Abstract base activity that also acts as a list item click listener.
 */
package com.mivorio.dev627090.app671081;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
