// Kept out of the build: PublicSuffixList$Located's material sheet parts (see README).
package pl.obratia.etldx;

import android.view.View;

import androidx.activity.ComponentDialog$$ExternalSyntheticLambda0;
import androidx.appcompat.widget.Toolbar$2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.invoke.VarHandle;
import java.lang.ref.Reference;

/**
 * One class serves two sheet behaviors. Each constructor fixes $r8$classId, stores its behavior in
 * rule and puts the matching runnable type in labels. continueSettlingToState uses $r8$classId to
 * pick its casts, so the three must agree as the constructors set them.
 */
public final class PublicSuffixList$Located {
    /**
     * Side-sheet variant with $r8$classId 2. The settle runnable gets its back reference to this
     * object before it is published through labels.
     */
    public PublicSuffixList$Located(SideSheetBehavior rule) {
        $r8$classId = 2;
        this.rule = rule;
        // The runnable reaches this object through f$0, so that field is set before the runnable
        // can be posted.
        ComponentDialog$$ExternalSyntheticLambda0 settleRunnable = new ComponentDialog$$ExternalSyntheticLambda0(10);
        settleRunnable.f$0 = this;
        // The fence orders the runnable's field write before the store to labels, so a reader that
        // sees labels sees a wired runnable.
        VarHandle.storeStoreFence();
        labels = settleRunnable;
    }

    // Records the target state and posts the settle runnable once while the view is attached
    public void continueSettlingToState(int boundary) {
        // With no attached view the call is ignored and boundary is left unchanged.
        switch ($r8$classId) {
            // Id 1 is set only by the bottom-sheet constructor; every other id, in practice 2,
            // takes the side-sheet branch.
            case 1:
                {
                    BottomSheetBehavior behavior = (BottomSheetBehavior) this.rule;
                    Reference viewRef = behavior.viewRef;
                    // A missing view reference and a cleared one both mean there is no attached
                    // view; checking both keeps a null get() from being cast to View.
                    if (viewRef != null && viewRef.get() != null) {
                        // boundary is stored before posting, so calls with 3 and then 4 before the
                        // runnable runs leave 4 as the recorded target.
                        this.boundary = boundary;
                        // While isKnownSuffix stays true, later calls only update boundary, so the
                        // runnable is posted at most once.
                        if (!isKnownSuffix) {
                            ((View) behavior.viewRef.get()).postOnAnimation((Toolbar$2) labels);
                            isKnownSuffix = true;
                        }
                    }
                    return;
                }
            // Same steps as case 1, for a SideSheetBehavior held in rule.
            default:
                {
                    SideSheetBehavior behavior = (SideSheetBehavior) this.rule;
                    Reference viewRef = behavior.viewRef;
                    // As in case 1, a detached side sheet drops the call.
                    if (viewRef != null && viewRef.get() != null) {
                        this.boundary = boundary;
                        if (!isKnownSuffix) {
                            ((View) behavior.viewRef.get())
                                    .postOnAnimation((ComponentDialog$$ExternalSyntheticLambda0) labels);
                            isKnownSuffix = true;
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Bottom-sheet variant with $r8$classId 1, wired the same way with a Toolbar$2 runnable.
     */
    public PublicSuffixList$Located(BottomSheetBehavior rule) {
        $r8$classId = 1;
        this.rule = rule;
        Toolbar$2 settleRunnable = new Toolbar$2(11);
        // this$0 is the back reference, set before the fence for the same ordering as in the
        // side-sheet constructor.
        settleRunnable.this$0 = this;
        VarHandle.storeStoreFence();
        labels = settleRunnable;
    }
}
