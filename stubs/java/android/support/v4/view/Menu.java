package android.support.v4.view;

/**
 * Stand-in for ActionBarSherlock 3's support Menu (its support fork is not served; 4.x is another
 * API): the platform menu under the support name.
 */
public interface Menu extends android.view.Menu {
}
