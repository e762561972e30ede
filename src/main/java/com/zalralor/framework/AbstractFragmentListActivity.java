package com.zalralor.framework;

/**
 * List form of AbstractFragmentActivity, with the same setup; its screens lay out their own list.
 */
public abstract class AbstractFragmentListActivity extends AbstractFragmentActivity {
}
