/*
 * Abstract dashboard activity base that also acts as a list item click listener.
 */
package com.mivorio.dev627090.app671081;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
implements AdapterView.OnItemClickListener {
}
