package lordano.core.Ellipsometry;

/**
 * A named set of spectra, as one measurement of a batch.
 */
public class SpectrumWrapper {

	private ElliSpectrum[] spec;
	private String name;

	public SpectrumWrapper(ElliSpectrum[] spec, String name) {
		this.spec = spec;
		this.name = name;
	}

	public ElliSpectrum[] getSpec() {
		return spec;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
