/*
 * Fills the heap with weakly referenced HugeObjects in an endless loop, keeps one referent alive
 * through a strong static field, and reports afterwards which weak references were cleared and
 * which the JVM put on the reference queue. main creates each object with a sequential ID,
 * registers its CountedWeakReference in weakRefList and with rq, and keeps going until an error
 * ends the loop. dumpTestState reads the same static list, counter and queue to print the report,
 * and is called from HugeObject.finalizeHIDE.
 */
package ValdeRix;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps creating HugeObjects that are only weakly referenced, while holding a
 * strong reference to the 3rd one, and reports which weak references were
 * cleared and which were put into the reference queue.
 */
public class ValdeRix_2 {

    /**
     * Holds every CountedWeakReference strongly, so each can still be listed after its referent is
     * cleared; the HugeObjects themselves are not held here.
     */
    private static Vector weakRefList = new Vector();
    /**
     * Next ID to assign, incremented after each object, so it is always one past the newest ID.
     */
    private static long whenCreatedID = 0;
    /**
     * Scratch variable shared by main and dumpTestState; each of them overwrites it.
     */
    private static CountedWeakReference weakref = null;
    private static HugeObject huge = null;
    // strong reference that prevents the 3rd referent from being freed up
    private static HugeObject thirdReferent = null;
    /**
     * Every reference created in main is registered with this queue, so dumpTestState can drain
     * the ones the collector enqueued.
     */
    private static ReferenceQueue rq = new ReferenceQueue();


    /**
     * Prints the cleared or valid state of every recorded reference, then the newest ID, then the
     * IDs waiting in the queue.
     */
    public static void dumpTestState() throws InterruptedException {
        for (Enumeration e = weakRefList.elements(); e.hasMoreElements(); ) {
            weakref = (CountedWeakReference) (e.nextElement());
            // A null referent means the collector cleared this reference; object 3 stays non-null
            // while thirdReferent holds it.
            huge = (HugeObject) (weakref.get());
            System.out.println("\n The WeakReference to HugeObject number "
                    + weakref.getWhenCreatedID());
            if (huge == null)
                System.out.println(" was set to null.");
            else
                System.out.println(" is still valid (non-null).");
        }
        System.out.println("\n===========================================\n\n");
        // Subtracts one because main increments the counter after creating each object, e.g. after
        // IDs 0 to 41 the counter is 42 and 41 is printed.
        System.out.println("\n The 'whenCreatedID' value of the most recently created HugeObject is "
                + (whenCreatedID - 1));
        System.out.println("\n The WeakReferences in the ReferenceQueue are (by whenCreatedID number): ");
        while (true) {
            // remove waits at most 1 ms and returns null on timeout, which ends the loop once the
            // queue is empty.
            weakref = (CountedWeakReference) rq.remove(1); // timeout = 1 millisecond
            if (weakref == null) break;

            System.out.println("\n     " + weakref.getWhenCreatedID());
        }
        System.out.println("\n\n***** Test completed ***********************4");
        System.out.flush();
    }


    /**
     * An optional first argument sets the ID at which references 10, 12 and 15 are touched; the
     * default is 30.
     */
    public static void main(String[] args) {
        int forceTouch = 30;
        // The value should exceed 15, since the touched references are only assigned when IDs 10,
        // 12 and 15 are created.
        if (args.length > 0) forceTouch = Integer.parseInt(args[0]);
        System.out.println("\n ValdeRix demonstrates that java.lang.ref.WeakReferences do work");
        System.out.println("\n in their own way. This test is identical to SoftReferenceTest except");
        System.out.println("\n for the use of WeakReferences.");
        System.out.println("\n ");
        System.out.println("\n This test has two forms, which prove different things. The first form has");
        System.out.println("\n the method HugeObject.finalize() hidden by renaming it finalizeHIDE(). ");
        System.out.println("\nThis test will run forever, so use the Task Manager to watch it take");
        System.out.println("\n 100% of the CPU, and to end the task when you have waited long enough");
        System.out.println("\n to prove to yourself the thing works." +
                "This proves WeakReferences let you");
        System.out.println("\n enable the JVM GC to free up objects you create but can do without.");
        System.out.println("\n ");
        System.out.println("\n The second form has HugeObject with a functioning finalize() method. This");
        System.out.println("\n test will run for less than a minute, depending on available memory and");
        System.out.println("\n processor speed. When the first HugeObject is actually freed by the JVM,");
        System.out.println("\n its finalize() method is called and this stops the test. This test has");
        System.out.println("\n output which shows which objects the JVM was planning to free for you.");
        System.out.println("\n Output should show the state of weak reference objects 0 thru whatever.");
        System.out.println("\n A weak ref pointing to null means it is being freed. You should see objects");
        System.out.println("\n 0 thru X being freed EXCEPT FOR OBJECT 3; X here should be the next to last");
        System.out.println("\n object created. The fact that 3 was not freed proves that a strong reference");
        System.out.println("\n protects a referent. The fact that 10, 12 and 15 are freed proves that your JVM");
        System.out.println("\n effectively treats all weak references the same; to misquote Army " +
                "Special Forces,");
        System.out.println("\n it 'free's em all and lets God sort it out'. WeakReferences are not freed as");
        System.out.println("\n needed, as SoftReferences are. When one WeakReference is freed, all other known");
        System.out.println("\n WeakReferences appear to be freed up as well.");
        System.out.println("\n ");
        System.out.println("\n ");
        System.out.println("\n\n***** Test begun *****************************");

        WeakReference mustKeep10 = null;
        WeakReference mustKeep12 = null;
        WeakReference mustKeep15 = null;
        int A = 10;
        int B = 12;
        int C = 15;
        int datapoints = 0;
        try {
            while (true) {
                // The new HugeObject has no strong reference once this statement ends, so only the
                // weak reference points to it.
                weakref = new CountedWeakReference(new HugeObject(), whenCreatedID, rq);
                // Checks the referent right after creation; a collection at this point could
                // already have cleared it.
                if (weakref.get() == null)
                    System.out.println("***ERROR***:A newly-created CountedWeakReference points to null.");
                weakRefList.add(weakref);  // Keep the weakRef after letting go of the hugeRef

                if (whenCreatedID == 3) {
                    System.out.println("\n ***** saved a hard reference to 3rd weakref's referent");
                    // ID 3 is the fourth object, since IDs start at 0; this static field keeps it
                    // strongly reachable, so its weak reference is never cleared.
                    thirdReferent = (HugeObject) weakref.get();
                }
                if (whenCreatedID == A) {
                    System.out.println("\n ***** we will touch weakref " + whenCreatedID + " later");
                    mustKeep10 = weakref;
                } else if (whenCreatedID == B) {
                    System.out.println("\n ***** we will touch weakref " + whenCreatedID + " later");
                    mustKeep12 = weakref;
                } else if (whenCreatedID == C) {
                    System.out.println("\n ***** we will touch weakref " + whenCreatedID + " later");
                    mustKeep15 = weakref;
                } else if (whenCreatedID == forceTouch) {
                    System.out.println("\n After creating weakref " + whenCreatedID + ", touching weakref numbers "
                            + A + ", " + B + " and " + C + " to verify use of LRU.");
                    // Each get only reads the referent; the local is then nulled so the reference
                    // is held only by weakRefList.
                    mustKeep10.get();
                    mustKeep10 = null;
                    mustKeep12.get();
                    mustKeep12 = null;
                    mustKeep15.get();
                    mustKeep15 = null;
                }
                // The counter runs 0 to 1000 before the message, so it prints after every 1001
                // objects, then restarts at 0.
                if (datapoints == 1000) {
                    System.out.println("\n ************** created another thousand HugeObjects ************** ");
                    System.out.println("\n ************ (and didn't get spanked for doing it!!!) ************ ");
                    datapoints = 0;
                } else {
                    datapoints++;
                }
                whenCreatedID++;
            }
        } catch (OutOfMemoryError oome) {
            System.out.println("\n Out of memory exception \n" + oome);
        } catch (Throwable t) {
            System.out.println("\n Other exception \n" + t);
        }

        System.out.println("\n\n***** Test completed ***********************");
    }
}
