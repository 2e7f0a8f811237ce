package app.dispatch;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import io.selvedex.sdk.inappmessage.ImageLoadTimer;

/**
 * Any kind other than 0 goes to the modal timer's hideProgress, so every nonzero value runs the
 * same update. All four views are passed in the same order for both kinds.
 */
public final class ViewUpdater implements Runnable {

    public final int kind;
    public final LinearLayout layout;
    public final FrameLayout frame;
    public final ProgressBar progress;
    public final ImageView image;

    public ViewUpdater(LinearLayout layout, FrameLayout frame, ProgressBar progress, ImageView image, int kind) {
        this.kind = kind; this.layout = layout; this.frame = frame; this.progress = progress; this.image = image;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ImageLoadTimer.showPlaceholder(layout, frame, progress, image);
                break;
            default:
                ImageLoadTimer.ModalTimer.hideProgress(layout, frame, progress, image);
                break;
        }
    }
}
