/*
 * Declares a model that gives a value at any x and exposes its adjustable parameters.
 */
package lordano.core.Math;

import java.util.ArrayList;

public interface Approximation 
{
    double getValue(double x);
    ArrayList listParameters();
}
