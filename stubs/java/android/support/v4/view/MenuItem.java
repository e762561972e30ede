package android.support.v4.view;

/**
 * Stand-in for ActionBarSherlock 3's support MenuItem: the platform menu item under the support name.
 */
public interface MenuItem extends android.view.MenuItem {
}
