/*
 * Builds the 4x4 transfer matrix of one layer for oblique light, either for an isotropic medium
 * from its dielectric constant or, for a diagonal anisotropic medium, from a dielectric tensor.
 * Calls must follow an order: set the type, call setPointValues to derive the in-plane term from
 * the ambient and the incidence angle, call setTensor for anisotropic types to build the
 * coefficient matrix, then call getTpMatrix with a phase thickness. The isotropic path writes
 * cosine and sine terms of one normal wave number directly, while the anisotropic path expands the
 * transfer matrix as a cubic polynomial in the coefficient matrix. Returned arrays are the
 * object's own fields and are overwritten by the next call.
 */
package lordano.core.Math;

import VisualNumerics.math.Complex;
import VisualNumerics.math.ComplexMatrix;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;

/**
 * <h3>Class CLMatrix4x4</h3>
 * <b>Class purpose</b>:<br>
 * This class calculates the 4x4 transfer matrix for a layer
 * using Complex math.
 */

public class CLMatrix4x4
{
    private static org.apache.log4j.Category log = org.apache.log4j.Category.
        getInstance(CLMatrix4x4.class);

    private Complex one = new Complex(1.0, 0.0);
    private Complex zero = new Complex(0.0, 0.0);
    private Complex imagUnit = new Complex(0.0, 1.0);

    private Complex tensor[][];
    private Complex matrix[][];
    private Complex tpMatrix[][] = new Complex[4][4];      //Transfer matrix
    private Complex identityMatrix[][];   //Identity matrix
    /**
     * After setPointValues this holds sqrt(ambient eps) times sin(angle), and sinSquared holds its
     * square.
     */
    private Complex sqrtEps;        //Square root of complex dielectric constant
    private Complex sinSquared;     //Square of sin of angle of incadence in ambient

    /**
     * Stays -1 until setType runs; getTpMatrix fills a non-zero result only for ISOTROPIC and
     * DIAGONAL_ANISOTROPIC.
     */
    private int type;

    public final static int ISOTROPIC = 10;
    public final static int GENERAL_ANISOTROPIC = 11;
    public final static int DIAGONAL_ANISOTROPIC = 12;


    /**
     * Starts with an all-zero transfer matrix and no type; the coefficient matrix is allocated
     * later by setType.
     */
    public CLMatrix4x4()
    {
        clearMatrix(this.tpMatrix);
        tensor = null;
        matrix = null;
        this.identityMatrix = null;

        this.type = -1;
    }

    public CLMatrix4x4(int type)
    {
        this();
        setType(type);
    }

    public void setType(int type)
    {
        // The same type returns at once, so the coefficient matrix is cleared only when the type
        // actually changes.
        if ((this.type == type)) return;
        else this.type = type;
        // Only anisotropic types allocate the coefficient matrix, since the isotropic path never
        // reads it.
        if (type != ISOTROPIC){
            if (this.matrix == null)
                this.matrix = new Complex[4][4];
            this.clearMatrix(matrix);
            if (this.identityMatrix == null) {
                this.identityMatrix = new Complex[4][4];
                clearMatrix(identityMatrix);
                for (int i=0; i<4;i++){
                    identityMatrix[i][i] = new Complex(one);
                }
            }
        }
    }

    private void clearMatrix(Complex matrix[][])
    {
        // Each cell receives a new Complex copy of zero rather than a shared instance.
        for (int i=0; i < 4; i++){
            for (int j=0; j<4; j++){
                matrix[i][j] = new Complex(zero);
            }
        }
    }

    public void resetMatrix()
    {
        if (matrix != null) this.clearMatrix(matrix);
    }



    /**
     * Sets several common paramaters required to generate final matrix
     * @param incAngle Angle
     * @param ambient OptCnst
     */
    public void setPointValues(Angle incAngle, OptCnst ambient)
    {
        // Uses the ordinary dielectric constant of the ambient; an ambient with dielectric
        // constant 1 at 40 degrees gives sqrtEps = sin 40°, about 0.643, and sinSquared about
        // 0.413.
        sqrtEps = Complex.SQRT(ambient.getValue(OptCnst.DC_O));
        sqrtEps.multiply(Math.sin(incAngle.getValue(Angle.RADIAN)));
        sinSquared = Complex.multiply(sqrtEps, sqrtEps);
    }

    public Complex[][] setTensor(Complex[][] tensor)
    {
        // Keeps the tensor for the transfer step and returns the rebuilt coefficient matrix for
        // the two anisotropic types, null otherwise; the returned array is the same object
        // getMatrix gives.
        this.tensor = tensor;
        if (this.type == GENERAL_ANISOTROPIC) return generalAnisotropicMatrix(tensor);
        if (this.type == DIAGONAL_ANISOTROPIC) return diagonalAnisotropicMatrix(tensor);
        return null;
    }

    private Complex[][] diagonalAnisotropicMatrix(Complex[][] tensor)
    {
        // Only these four cells are written, and the rest keep their earlier values, which are
        // zero after a type change or resetMatrix. For a tensor with all components 4 and
        // sinSquared 0.413, cell [0][3] is 1 - 0.413/4, about 0.897, and [2][1] is about -3.587.
        matrix[0][3] = Complex.subtract(one, Complex.divide(sinSquared, tensor[2][2]));
        matrix[1][2] = new Complex(-1.0,0.0);
        matrix[2][1] = Complex.subtract(sinSquared, tensor[1][1]);
        matrix[3][0] = tensor[0][0];

        return matrix;
    }

    private Complex[][] generalAnisotropicMatrix(Complex[][] tensor)
    {
        Complex temp = Complex.multiply(this.sqrtEps, -1.0);
        // Every coupling term divides by tensor[2][2], so the zz component must be non-zero; temp1
        // is sqrtEps over that component and temp2 its negative.
        Complex temp1 = Complex.divide(this.sqrtEps, tensor[2][2]);
        Complex temp2 = Complex.multiply(temp1, -1.0);

        matrix[0][0] = Complex.multiply(temp2, tensor[2][0]);
        matrix[0][1] = Complex.multiply(tensor[2][1], temp2);
        matrix[0][3] = Complex.subtract(one,
                                        Complex.multiply(temp1, this.sqrtEps));
        matrix[1][2] = new Complex(-1.0,0.0);
        matrix[2][0] = Complex.subtract(
            Complex.multiply(tensor[1][2], tensor[2][0]).divide(tensor[2][2]),
            tensor[1][0]);
        matrix[2][1] = Complex.subtract(sinSquared, tensor[1][1]);
        // Adds the yz times zy coupling, divided by the zz component, in place on the object just
        // computed.
        matrix[2][1].add(
            (Complex.multiply(tensor[1][2], tensor[2][1])).divide(tensor[2][2]));
        matrix[2][3] = Complex.multiply(temp1, tensor[1][2]);
        matrix[3][0] = Complex.subtract(tensor[0][0],
                                        Complex.multiply(tensor[0][2],
                tensor[2][0]).divide(tensor[2][2]));
        matrix[3][1] =
            Complex.subtract(
                tensor[0][1],
                Complex.multiply(tensor[0][2], tensor[2][1]).divide(
                    tensor[2][2]));
        matrix[3][3] = Complex.multiply(temp2, tensor[0][2]);

        return matrix;
    }

    public Complex[][] getMatrix(){
        return matrix;
    }

    private void isotropicTransfer(double delta, OptCnst enviroment)
    {
        Complex sinSquar = sinSquared;

        Complex eps = enviroment.getValue(OptCnst.DC_O);
        // q = sqrt(eps - sinSquared) is the normal wave number in the layer; eps = 4 with
        // sinSquared about 0.413 gives q about 1.894.
        Complex q = Complex.SQRT(Complex.subtract(eps, sinSquar));
        log.debug("q= "+q.re+" i"+q.im);

        Complex temp = Complex.multiply(delta, q); //Delta = Q'z = 2PI Q z / lambda is a phase shift of the refracted ray
        log.debug("arg= "+temp.re+" i"+temp.im);
        Complex cos = Complex.cos(temp);
        Complex sin = Complex.sin(temp);

        // One cos object fills all four diagonal cells; the off-diagonal cells are i·sin scaled by
        // eps/q, -q, -1/q and q/eps.
        tpMatrix[0][0] = cos;
        tpMatrix[1][1] = cos;
        tpMatrix[2][2] = cos;
        tpMatrix[3][3] = cos;
        tpMatrix[3][0] =  Complex.multiply(eps, sin).multiply(imagUnit).divide(q);
        tpMatrix[2][1] =  Complex.multiply(q, sin).multiply(imagUnit).multiply( -1);
        tpMatrix[1][2] = Complex.multiply(sin, imagUnit).multiply( -1).divide(q);
        tpMatrix[0][3] = Complex.multiply(q, sin).multiply(imagUnit).divide(eps);
    }

    private void generalAnisotropicTransfer(double delta)
    {
        // Reads this.tensor and matrix from the last setTensor call and sinSquared from
        // setPointValues, so both must have run first; q1 = sqrt(eps_yy - sinSquared) and q3 =
        // sqrt(eps_xx - eps_xx·sinSquared/eps_zz).
        Complex q1 = Complex.SQRT(Complex.subtract(this.tensor[1][1], sinSquared));
        log.debug("q1= "+q1.re+" i"+q1.im);
                
        Complex temp = Complex.multiply(this.tensor[0][0], sinSquared).divide(this.tensor[2][2]);
        Complex q3 = Complex.SQRT(Complex.subtract(this.tensor[0][0], temp));
        log.debug("q3= "+q3.re+" i"+q3.im);
                
        Complex q12 = Complex.multiply(q1, q1);
        Complex q32 = Complex.multiply(q3, q3);

        Complex temp1 = Complex.multiply(delta, q1); //Delta1 = Q'1z = 2PI Q1 z / lambda is a phase shift of the refracted ray
        Complex temp2 = Complex.multiply(delta, q3); //Delta2 = Q'3z = 2PI Q3 z / lambda is a phase shift of the refracted ray
        Complex cos1 = Complex.cos(temp1);
        Complex cos3 = Complex.cos(temp2);
        Complex sin1 = Complex.sin(temp1);
        Complex sin3 = Complex.sin(temp2);

        //aa = (cos(delta2) - cos(delta1)) / (q3^2 - q1^2)
        Complex aa = Complex.subtract(cos3, cos1).divide(Complex.subtract(q32, q12));
        //bb = cos(delta1) - aa q1^2
        Complex bb = Complex.subtract(cos1, Complex.multiply(aa, q12));
        //cc = i (sin(delta2) - q3 sin(delta1) / q1) / [q3 (q3^2 - q1^2)]
        Complex cc = Complex.subtract(sin3, Complex.multiply(q3, sin1).divide(q1));
        // The aa and cc expressions divide by q3² - q1², so the two wave numbers must differ;
        // these lines finish cc in place.
        cc.divide(Complex.multiply(q3, Complex.subtract(q32, q12)));
        cc.multiply(imagUnit);

        //dd = i sin(delta1) / q1 - q1^2 cc
        Complex dd = Complex.multiply(sin1, imagUnit);
        dd.divide(q1);
        dd.subtract(Complex.multiply(q12, cc));

        // Powers of the coefficient matrix up to the third, combined below as bb·I + dd·M + aa·M²
        // + cc·M³.
        Complex doublePower[][] = ComplexMatrix.multiply(1, matrix,matrix);
        Complex triplePower[][] = ComplexMatrix.multiply(1, doublePower,matrix);

        for (int i=0; i < 4; i++){
            // Separate copies of bb so the four diagonal cells are distinct objects before the
            // sums are added on.
            tpMatrix[i][i] = new Complex(bb);
        }

        ComplexMatrix.addTo(1, tpMatrix, ComplexMatrix.multiply(matrix, dd));
        ComplexMatrix.addTo(1, tpMatrix, ComplexMatrix.multiply(doublePower, aa));
        ComplexMatrix.addTo(1, tpMatrix, ComplexMatrix.multiply(triplePower, cc));
    }

    /**
     * Generates transfer matrix for the point with thickness
     * provided by Thickness object
     * @param wavelength Wavelength must contain wave number if data are
     * acquired in wave-number domain
     * @param thick Thickness object containing optical thickness
     * @param enviroment OptCnst
     * @return Matrix
     */
    public Complex[][] getTpMatrix(Wavelength wavelength, Thickness thick, OptCnst enviroment){
        // Phase thickness is -2π·d/λ with both in nanometres; 100 nm at 600 nm gives about -1.047.
        return getTpMatrix( -Math.PI * 2 * thick.getValue(Thickness.NM)/wavelength.getValue(Wavelength.NM), enviroment);
    }

    /**
     * Generates transfer matrix for the point with wavelength provided by
     * Wavelength object and explicitly defined thickness
     * @param wavelength Wavelength
     * @param thick double thickness
     * @param enviroment OptCnst
     * @return Matrix
     */
    public Complex[][] getTpMatrix(Wavelength wavelength, double thick, OptCnst enviroment){
        // Here thick is divided by the wavelength in angstroms, so it must be given in angstroms;
        // 3000 at 6000 Å gives -π, about -3.142.
        return getTpMatrix( -Math.PI * 2 * thick/wavelength.getValue(Wavelength.ANGSTROM), enviroment);
    }

    /**
     * Returns a transfer matrix for layer with specified phase thickness
     * @param delta double phase thickness -2PI d/lambda
     * @param enviroment OptCnst dielectric constant of the layer
     * @return Complex[][]  transfer matrix
     */
    public Complex[][] getTpMatrix(double delta, OptCnst enviroment)
    {
        // Clearing first means any other type returns an all-zero matrix.
        clearMatrix(tpMatrix);

        switch (type){
            case ISOTROPIC:
                isotropicTransfer(delta, enviroment);
                break;
            case DIAGONAL_ANISOTROPIC:
                // The diagonal tensor takes the polynomial expansion, which never reads
                // enviroment, so null may be passed as main does.
                generalAnisotropicTransfer(delta);
                break;
            default : {;}
        }

        return tpMatrix;
    }

    public static void main(String args[])
    {

        // Builds interface matrices at 40 degrees, a diagonal-anisotropic layer from two optical
        // constants, multiplies ambient × layer × substrate and logs the reflection coefficients
        // and ellipsometric angles.
        lordano.utils.Handler.instance().configureLog();

        log.info("Checking results for Si substrate: 3.5+i0.0");
        log.info("3000 A  grating anisottropic: No=2.5962+i0.0; Ne=1.3721+i0.0");

        OptCnst substrate = new OptCnst();
        substrate.setValue(OptCnst.RI_O, 3.5, 0.0);

        OptCnst ambient = new OptCnst();
        ambient.setValue(OptCnst.RI_O, 1.0, 0.0);

        log.info("Check for 40 deg anisotropic");

        double aoi = 40.0;
        InterfaceMatrix im = new InterfaceMatrix(aoi);
        im.setPoint(new Angle(Angle.DEGREE, aoi), ambient, substrate);

        Complex[][] ambMatrix = im.getAmbientMatrix();
        Complex[][] subMatrix = im.getSubstrateMatrix();

        OptCnst extcnst = new OptCnst();
        extcnst.setValue(OptCnst.RI_O, 2.7619,0.0);
        OptCnst ordcnst = new OptCnst();
        ordcnst.setValue(OptCnst.RI_O, 1.5178,0.0);
        
        OptCnst[] tensorcnsts = new OptCnst[2];
        tensorcnsts[0] = extcnst; tensorcnsts[1] = ordcnst;
        DielectricTensor dielTensor = new DielectricTensor(tensorcnsts);
        Complex[][] tensor = dielTensor.getTensor(0);
                
        // Order matters: type in the constructor, then point values, then the tensor, before
        // getTpMatrix.
        CLMatrix4x4 tpMatrix = new CLMatrix4x4(DIAGONAL_ANISOTROPIC);
        tpMatrix.setPointValues(new Angle(Angle.DEGREE,aoi), ambient);
        tpMatrix.setTensor(tensor);

        Complex[][] temp = ComplexMatrix.multiply(1, ambMatrix, ComplexMatrix.multiply(1, tpMatrix.getTpMatrix(-2.0*Math.PI/15.0, null), subMatrix));

        log.info("T32= "+temp[3][2] + " T22= "+temp[2][2]);
        
        // Rp is the ratio of cells [3][2] and [2][2] of the product and Rs of cells [1][0] and
        // [0][0]; their squared moduli times 100 are logged as percentages.
        Complex Rp = Complex.divide(temp[3][2],temp[2][2]);
        Complex Rs = Complex.divide(temp[1][0], temp[0][0]);

        log.info("Rp= "+Rp.re+" i"+Rp.im);
        log.info("Rs= "+Rs.re+" i"+Rs.im);

        double Rpabs = Rp.re*Rp.re + Rp.im*Rp.im;
        double Rsabs = Rs.re*Rs.re + Rs.im*Rs.im;

        log.info("Isotropic Target Rp= 2.83; Rs= 69.17");
        log.info("Rp= "+(100.*Rpabs));
        log.info("Rs= "+(100.*Rsabs));


        Complex temp2 = Complex.divide(Rp,Rs);
        // Psi is atan|Rp/Rs| in degrees; Delta uses the absolute imaginary part, which keeps it
        // between 0 and 180 degrees.
        double psi = Math.toDegrees(Math.atan(Complex.abs(temp2)));
        double delta = Math.toDegrees(Math.atan2(Math.abs(temp2.im),temp2.re));
        log.info("Delta= "+delta + "  Psi= "+psi);

  }

}
