package lordano.core.Math;

/**
 * Three-index view over a flat double array. The array is shared, not copied.
 */
final class DoubleArray3
{
   private double[] data;
   private int   sy, sx;

   // a 3 dim array backed up by a 
   // 1 dim array
   DoubleArray3(double[] d, int dim2, int dim3)
   {
      this.data = d;
      this.sy = dim3;
      this.sx = dim2 * dim3;
   }

   final double get(int x, int y, int z)
   {
      return data[x * sx + y * sy + z];
   }

   final void set(int x, int y, int z, double val)
   {
      data[x * sx + y * sy + z] = val;
   }

}
