/*
 * Runnable posted by the navigation service that refreshes only the zoom percent display, leaving
 * the page text alone.
 */
package udk.android.reader.view.pdf.ui.navigation;

final class NavigationService$10$1 implements Runnable {
    private NavigationService$10 owner;
    
    NavigationService$10$1(NavigationService$10 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.navigation.refreshPageDisplay(false, true);
    }
}
