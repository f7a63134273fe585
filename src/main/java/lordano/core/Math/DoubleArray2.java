/*
 * Views a caller-supplied flat double array as a row-major grid; get, set and add all address cell
 * (row, col) at index row * cols + col.
 */
package lordano.core.Math;

// a 2 dim array backed up by a 1 dim array

final class DoubleArray2
{
   private double[] data;
   private int   cols;

   DoubleArray2(double[] d, int dim2)
   {
      // The array is kept by reference, so set and add change the caller's array.
      this.data = d;
      this.cols = dim2;
   }

   final double get(int row, int col)
   {
      // For example, with cols 3, cell (2, 1) is index 7.
      return data[row * cols + col];
   }

   final void set(int row, int col, double val)
   {
      data[row * cols + col] = val;
   }

   final void add(int row, int col, double val)
   {
      data[row * cols + col] += val;
   }
}
