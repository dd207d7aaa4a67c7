package galois;

import com.google.crypto.tink.shaded.protobuf.w0_2;

/**
 * Arithmetic tables for GF(size) with generator 2. Elements are ints in 0..size-1, and multiply
 * expects both operands in that range.
 */
public final class GaloisField {

    public static final GaloisField QR_CODE_FIELD;

    static {
        new GaloisField(4201, 4096, 1);
        new GaloisField(1033, 1024, 1);
        new GaloisField(67, 64, 1);
        new GaloisField(19, 16, 1);
        QR_CODE_FIELD = new GaloisField(0x011D, 256, 0);
        new GaloisField(301, 256, 1);
    }

    public final int primitive;

	/**
	* The size of the field.
    */
    public final int size;

	/**
	* The base exponent b of the generator polynomial, 0 or 1.
	*/
    public final int generatorBase;

    public final int[] expTable;
    public final int[] logTable;

    public final GaloisPolynomial polynomial;

	/**
	* Create a representation of GF(size) using the given primitive,
	* whose size must be a power of 2.
	*
	* @param primitive irreducible polynomial whose coefficients are represented by
    * the bits of an int, where the least-significant bit represents the constant
    * coefficient
    *
	* @param size the size of the field
	*
	* @param generatorBase the factor b in the generator polynomial can be 0- or 1-based
    * (g(x) = (x+a^b)(x+a^(b+1))...(x+a^(b+2t-1))).
    * In most cases it should be 1, but for QR code it is 0.
    */
	public GaloisField(int primitive, int size, int generatorBase) {
		this.primitive = primitive;
		this.size = size;
		this.generatorBase = generatorBase;

		this.expTable = new int[size];
		this.logTable = new int[size];
		int x = 1;
		// Each step multiplies by 2. Once the value reaches size, XOR with the primitive and
		// masking with size-1 bring it back below size. For size 16, x runs 1, 2, 4, 8, and then
		// 16 is reduced.
		for (int i = 0; i < size; i++) {
			expTable[i] = x;
			x *= 2; // we're assuming the generator alpha is 2
			if (x >= size) {
				x ^= primitive;
				x &= size - 1;
			}
		}
		// Stops at size-2 because expTable[size-1] cycles back to 1. Writing it would set
		// logTable[1] to size-1 instead of 0.
		for (int i = 0; i < size - 1; i++) {
			logTable[expTable[i]] = i;
		}
		// logTable[0] == 0 but this should never be used

        this.polynomial = new GaloisPolynomial(this, new int[] {0});
	}

    /**
	* @return the product of the two elements.
	*/
	public final int multiply(int a, int b) {
		// Zero has no logarithm, so it is handled before the table lookup.
		if (a == 0 || b == 0) {
			return 0;
		}

		int logSum = logTable[a] + logTable[b];

		// Exponents repeat with period size-1. In GF(256), logs 254 and 3 sum to 257, and 257 %
		// 255 = 2.
		logSum = logSum % (size - 1);
		return expTable[logSum];
	}

    @java.lang.Override
    public final String toString() {return w0_2.m(new StringBuilder("GF(0x").append(Integer.toHexString(primitive)).append(','), size, ')');}
}
