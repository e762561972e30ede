package com.zalralor.framework;

/**
 * Base of the list screens outside the fragment family. The support FragmentActivity here is the
 * platform activity, so this is AbstractFragmentListActivity as it is.
 */
public abstract class AbstractListActivity extends AbstractFragmentListActivity {
}
