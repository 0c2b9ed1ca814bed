package ValdeRix;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * This class adds an ID field to a WeakReference, so we can see the
 * order in which they are created, and can list the IDs of the references
 * the JVM put into the reference queue. The ID is passed to the constructor.
 * One queue can handle many WeakReferences. The CountedWeakReference
 * constructors call the superclass constructor.
 */
public class CountedWeakReference extends WeakReference {
    private long fWhenCreatedID;

    /**
     * Without a queue, clearing is visible only through get() returning null.
     */
    public CountedWeakReference(Object referent, long ID) {
        super(referent);
        fWhenCreatedID = ID;
    }

    /**
     * Once the referent is cleared, the collector appends this reference to rq. The ID is stored
     * unchecked, so duplicates are possible.
     */
    public CountedWeakReference(Object referent, long ID, ReferenceQueue rq) {
        super(referent, rq);
        fWhenCreatedID = ID;
    }

    public long getWhenCreatedID() {
        return fWhenCreatedID;
    }
}
