// Stand-in for react-native-screens' RNScreensFragmentFactory (not served by any registry). The
// real factory swaps restored screen fragments for blank ones; no screen fragments exist here, so
// every fragment is instantiated as the plain FragmentFactory does.
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {
}
