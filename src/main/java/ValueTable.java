/**
 * Exposes one shared constant array of twenty-five integers.
 */
public interface ValueTable {
   int[] values = new int[]{1240, 260, 553, 472, 5664, 1203, 1523, 941, 825, 280, 225, 836, 361, 313, 320, 2296, 392, 3232, 717, 24, 1408, 370, 450, 184, 2152};
}
