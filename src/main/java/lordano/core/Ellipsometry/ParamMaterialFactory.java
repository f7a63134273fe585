/*
 * Builds concrete parameterized material models from an integer type code, through a single shared
 * factory created on first use. instance() creates that factory, locking on a class object that
 * loadClass looks up by name and caches in classRef. getMaterial then switches on the type code,
 * and for the HO code also on a subtype, to pick the model and its starting constants.
 */
package lordano.core.Ellipsometry;

public class ParamMaterialFactory {

	private static ParamMaterialFactory instance = null;

	// Type labels
	public static final int CAUCHY = 0;
	/**
	 * Type codes step by five from CAUCHY, so CAUCHYK is 5, SELLMEIER 10 and so on up to HO at 30
	 * and DL at 35, while the HO subtype codes start at 300 and stay apart from them.
	 */
	public static final int CAUCHYK = CAUCHY + 5;
	public static final int SELLMEIER = CAUCHYK + 5;
	public static final int EMA2 = SELLMEIER + 5;
	public static final int EMA3 = EMA2 + 5;
	public static final int TL = EMA3 + 5;
	public static final int HO = TL + 5;
	/**
	 * Labels are listed in the same order as the subtype codes SI, TIN and SI48GE.
	 */
	public static String HO_Labels[] = {"c-Si", "TiN", "Si48Ge"};
	public static final int SI = 300;
	public static final int TIN = SI + 1;
	public static final int SI48GE = TIN + 1;

	public static final int DL = HO + 5;

	private ParamMaterialFactory() {
		super();
	}

	/**
	 * @return ParamMaterialFactory
	 */
	public static ParamMaterialFactory instance() {

		// The unlocked check skips locking once the factory exists. The second check inside the
		// lock stops two threads that both saw null from each creating a factory.
		if (null == instance) {
			// Lock on the class object, loaded by name and cached
			Class localClassRef;
			if(classRef == null ){
				localClassRef = loadClass("lordano.core.Ellipsometry.ParamMaterialFactory");
				classRef = localClassRef;
			} else {
				localClassRef = classRef;
			}
			synchronized (localClassRef) {
				if (instance == null) {
					instance = new ParamMaterialFactory();
				}
			}
		}
		return instance;
	}
	/**
	 * 
	 * @param type: ParaModel value
	 * @param subType: material variant for the HO type
	 * @return
	 */
	public ParamMaterialBase getMaterial(int type, int subType) {
		ParamMaterialBase pmb = null;
		
		// A type code that matches no case falls through and returns null, so callers must check
		// the result.
		switch (type) {
			case CAUCHY :
				pmb = new Cauchy();
				break;
			case CAUCHYK :
				pmb = new CauchyK();
				break;
			case SELLMEIER :
				pmb = new Sellmeier();
				break;
			case EMA2 :
				pmb = new Brugg2();
				break;
			case EMA3 :
				pmb = new Brugg3();
				break;
			case TL :
				pmb = new TaucLorentz();
				break;
			case HO :
				switch(subType){
					case SI:
						pmb = new HOscillator();
						break;
					case TIN:
					{
						pmb = new HOscillator(Wavelength.EV, HOscillator.A_tin, HOscillator.E_tin, HOscillator.G_tin, HOscillator.Phase_tin);
					}
					break;
					case SI48GE:
					{
						pmb = new HOscillator(Wavelength.EV, HOscillator.A_si48ge, HOscillator.E_si48ge, HOscillator.G_si48ge, HOscillator.Phase_si48ge);
					}
					break;
					// Any HO subtype other than TIN or SI48GE, SI included, gets the default
					// HOscillator.
					default:
						pmb = new HOscillator();
				}
				break;
			case DL :
				pmb = new DrudeLorentz();
				break;
		}
		return pmb;
	}

	// Cached class object used for locking in instance()
	static Class classRef = null;

	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
	 * instance() declares no exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
