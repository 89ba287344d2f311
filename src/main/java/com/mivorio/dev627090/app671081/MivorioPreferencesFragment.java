/*
 * Preference fragment whose only override, a(), has an empty body.
 */
package com.mivorio.dev627090.app671081;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
	}

}
