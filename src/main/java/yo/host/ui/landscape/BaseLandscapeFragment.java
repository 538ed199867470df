/*
 * Bridges a landscape list's raw signals to the signals the organizer uses. A select records the
 * selection and fires selectionEvent, and a remove fires clearEvent. A list change or a restore
 * finish counts as loading finished: it may fire changeEvent and always fires pendingEvent. The
 * subscriptions are made in the constructor, so they exist before any subclass can dispatch.
 */
package yo.host.ui.landscape;

import rs.lib.event.Signal;

/**
 * A landscape list of the organizer (a plain class, not an Android fragment). The subclass
 * dispatches its item, list and restore signals; the base turns them into the signals the
 * organizer listens to.
 */
public abstract class BaseLandscapeFragment {
    public final Signal onItemSelect = new Signal();
    public final Signal onItemOpen = new Signal();
    public final Signal onItemRemove = new Signal();
    public final Signal onListChange = new Signal();
    public final Signal onLayoutChange = new Signal();
    public final Signal onRestoreFinish = new Signal();

    public final Signal selectionEvent = new Signal();
    public final Signal clearEvent = new Signal();
    public final Signal changeEvent = new Signal();
    public final Signal pendingEvent = new Signal();

    /**
     * Written only by setItemSize; subclasses read them when they build their rows, so setItemSize
     * has to come first.
     */
    protected int itemWidth;
    protected int itemHeight;
    private boolean loaded;
    /**
     * The last selection the organizer was told about. onLoadFinish compares against it so that an
     * unchanged id is not reported a second time.
     */
    private String lastSelection;

    public BaseLandscapeFragment() {
        onItemSelect.add(e -> {
            // Recording the id here means a later load with the same selection fires only
            // pendingEvent. For example, tapping "a" and then a list change that still selects "a"
            // gives no changeEvent.
            lastSelection = getSelection();
            selectionEvent.dispatch(null);
        });
        onItemRemove.add(e -> clearEvent.dispatch(null));
        onListChange.add(e -> onLoadFinish());
        onRestoreFinish.add(e -> onLoadFinish());
    }

    private void onLoadFinish() {
        loaded = true;
        // The list's own selection changed; a null selection is never reported.
        String id = getSelection();
        if (id != null && !id.equals(lastSelection)) {
            lastSelection = id;
            changeEvent.dispatch(null);
        }
        // pendingEvent fires on every load finish, whether or not the selection changed.
        pendingEvent.dispatch(null);
    }

    public abstract String getSelection();

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    public String getSelectedLandscapeId() {
        return getSelection();
    }

    /**
     * True until the list first reports a change or a restore finish.
     */
    public boolean isLoading() {
        return !loaded;
    }

    public void resume() {
    }
}
