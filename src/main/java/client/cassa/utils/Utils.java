/*
 * Static BigDecimal helpers that drop trailing zeros and round amounts to the cart currency's
 * fraction digits.
 */
package client.cassa.utils;

import client.cassa.Env;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;

public class Utils {
	private Utils(){}

	public static @NotNull BigDecimal stripTrailingZeros(@NotNull BigDecimal value){
		// Zero is compared by value, so 0.00 returns plain ZERO with scale 0.
		if(value.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}else{
			return value.stripTrailingZeros();
		}
	}

	public static @NotNull BigDecimal stripTrailingZerosToPoint(@NotNull BigDecimal value){
		BigDecimal stripValue = stripTrailingZeros(value);
		if(stripValue.scale() == 0){
			return stripValue;
		}else{
			// A negative scale from stripping, as 1200 becoming 1.2E+3, is set back to scale 0 and
			// prints as 1200; a positive scale returns the unstripped input, so 1.50 stays 1.50.
			if(stripValue.scale() < 0){
				return stripValue.setScale(0, RoundingMode.UNNECESSARY);
			}else{
				return value;
			}
		}
	}

	public static @NotNull BigDecimal fractionalUnitsScaleRounding(@NotNull BigDecimal amount) {
		// Example with two fraction digits: 2.345 becomes 2.35 under HALF_UP.
		return amount.setScale(Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
	}
}
