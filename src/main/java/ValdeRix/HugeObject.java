package ValdeRix;

/**
 * A large object used to fill the heap. It can hold a reference to a
 * WeakReference passed to its constructor.
 */

public class HugeObject {
    /**
     * 1000 longs at 8 bytes each give 8,000 bytes of payload, about 125 objects per megabyte of
     * heap.
     */
    private long memoryTakerUpper[] = new long[1000];  // ~8KB
    private long initValue = -772991552L;
    private CountedWeakReference fWeakRef = null;

    //Constructors
    public HugeObject() {
        memoryTakerUpper[0] = initValue;
    }

    public HugeObject(CountedWeakReference ref) {
        memoryTakerUpper[0] = initValue;
        fWeakRef = ref;
    }

    /**
     * Renaming this method "finalize" lets the JVM call it when the object is
     * freed up; it then dumps state info and stops the test.
     */
    public void finalizeHIDE() throws InterruptedException {
        System.out.println("\nHugeObject being GC'd.");
        ValdeRix_2.dumpTestState();
        System.exit(0);
    }
}
