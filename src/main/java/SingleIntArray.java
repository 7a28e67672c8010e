/**
 * Holds a one-element int array whose only entry is 9.
 */
interface SingleIntArray {

    int[] values = new int[] {9};
}
