package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class contains a set of <code>MotionTiming</code> objects for individual properties by name.
 * In each spec, <code>MotionTiming</code> objects are not allowed to have the same name.
 *
 * @see MotionTiming
 */
public class MotionSpec {
    private final ArrayMap<String, MotionTiming> timings = new ArrayMap<>();

    /**
     * Create a <code>MotionSpec</code> which is inflated from a resource animator file.
     *
     * @param context   The application's context.
     * @param id        The resource ID of the animator to inflate.
     * @return  A <code>MotionSpec</code> constructed from the timing values parsed from resourced
     *          file.
     */
    public static MotionSpec loadSpec(Context context, int id) {
        try {
            Animator anim = AnimatorInflater.loadAnimator(context, id);
            if (anim instanceof AnimatorSet) {
                return fromAnimators(((AnimatorSet) anim).getChildAnimations());
            } else if (anim != null) {
                List<Animator> animators = new ArrayList<Animator>();
                animators.add(anim);
                return fromAnimators(animators);
            }
            return null;
        } catch (Exception e) {
            Log.w("MotionSpec", "Can't load animation resource ID #0x"
                    + Integer.toHexString(id), e);
            return null;
        }
    }

    /**
     * Helper on to set the motion timing values by <code>Animator</code> list.
     *
     * @param animators The <code>Animator</code>s to parse and create the <code>MotionSpec</code>.
     * @return A <code>MotionSpec</code> which is constructed by a list of
     *         <code>Animator</code>s.
     */
    private static MotionSpec fromAnimators(List<Animator> animators) {
        MotionSpec spec = new MotionSpec();
        int count = animators.size();
        for (int i = 0; i < count; i++) {
            addAnimator(spec, animators.get(i));
        }
        return spec;
    }

    /**
     * Set the corresponding timing value to the <code>MotionSpec</code>.
     *
     * @param spec      The <code>MotionSpec</code> that sets the timing value into.
     * @param animator  The <code>Animator</code> that provides the timing values.
     */
    private static void addAnimator(MotionSpec spec, Animator animator) {
        // Thrown here and caught in loadSpec, so one bad child discards the whole spec.
        if (!(animator instanceof ObjectAnimator)) {
            throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
        }
        ObjectAnimator objectAnimator = (ObjectAnimator) animator;
        // Timings are keyed by property name alone.
        spec.putTiming(objectAnimator.getPropertyName(), MotionTiming.fromAnimator(objectAnimator));
    }

    /**
     * Returns the total duration of the timing-info in the animator.
     *
     * @return The total duration of the animator, which is the longest child
     *         animation's delay plus its duration.
     */
    public long getTotalDuration() {
        long maxDuration = 0;
        int count = timings.size();
        for (int i = 0; i < count; i++) {
            MotionTiming timingInfo = timings.valueAt(i);
            maxDuration = Math.max(maxDuration,
                    timingInfo.getDelay() + timingInfo.getDuration());
        }
        return maxDuration;
    }

    /**
     * Sets the timing values of a particular property.
     *
     * @param propertyName      The property name to be timed
     * @param timing            The timing values of the animation as abstracted from the
     *                          <code>ObjectAnimator</code>
     */
    public void putTiming(String propertyName, MotionTiming timing) {
        timings.put(propertyName, timing);
    }

    /**
     * Returns <code>true</code> if this spec has the timing info for the specified property name
     *
     * @param propertyName The property name to be timed
     * @return <code>true</code> if this spec has the timing info for the specified property name
     */
    public boolean hasTiming(String propertyName) {
        // A property stored with a null timing counts as absent.
        return timings.get(propertyName) != null;
    }

    /**
     * Returns the timing data of the given property name.
     *
     * @param propertyName The property name you want to get timing values
     * @return The timing values represented by <code>MotionTiming</code>
     */
    public MotionTiming getTiming(String propertyName) {
        // Throws rather than returning null, so callers check hasTiming first when the property
        // may be absent.
        if (!hasTiming(propertyName)) {
            throw new IllegalArgumentException();
        } else {
            return timings.get(propertyName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MotionSpec that = (MotionSpec) o;
        // Equality depends only on the timings, and hashCode uses the same map so the two stay
        // consistent.
        return timings.equals(that.timings);
    }

    @Override
    public int hashCode() {
        return timings.hashCode();
    }

    @Override
    public String toString() {
        // Includes the identity hash in hex, so two equal specs still print differently.
        return "\n" + getClass().getName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + " timings: " + timings + "}\n";
    }
}
