/*
 * Computes dynamic identification numbers from a MAC over fixed transaction data stamped with the
 * current UTC date and, depending on the variant, a quarter-hour time mark and the incremented
 * transaction counter. Each generator copies the template and writes date and counter into it and
 * into an 8-byte key block. It turns that block into a work key through createWK and MACs the data
 * with CipherUtils. Four MAC digits are followed by the counter and/or time digits, which
 * hideDigits then masks using a MAC digit.
 */
package com.briredex.ic.otp.impl;

import com.briredex.ic.otp.DINGenerator;
import com.briredex.ic.otp.OTPGenerationException;
import com.briredex.ic.otp.PersonalizationData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DIN (Dynamic Identification Number) Generator.
 * <p/>
 * An implementation of the proprietary DIN (Dynamic Identification Number).
 */
public class DINGeneratorImpl extends GeneratorBase implements DINGenerator {

  /**
   * Shared template; every method works on a copy, so writes at DATE_POS and ATC_POS never alter
   * it.
   */
  private static byte din_td[] = new byte[]{
      0x42,
      0x71,
      0x6a,
      -76,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      3,
      -92,
      48,
      6,
      -128,
      0,
      0,
      0,
  };

  /**
   * Offset of the three BCD date bytes (yyMMdd) in the copied template.
   */
  private static final int DATE_POS = 14;
  private static final int ATC_POS = 22;

  public DINGeneratorImpl(final PersonalizationData personalizationData) {
    super(personalizationData);
  }

  @Override
  public String generateTimeDIN() throws OTPGenerationException {
    final byte rnd[] = new byte[8];
    final byte td[] = new byte[din_td.length];
    System.arraycopy(din_td, 0, td, 0, din_td.length);

    // Add Date and Time to Transaction Data
    final String timeStr = getTimeMark(td, DATE_POS, rnd, 0);
    // rnd[0] already holds the time byte, so the key depends on both date and time.
    System.arraycopy(td, DATE_POS, rnd, 1, 3);

    final byte[] mac;
    try {
      final byte[] wk = createWK(rnd);
      mac = CipherUtils.generateANSI_X_9_19_MAC(td, wk);
    } catch (final Exception e) {
      throw new OTPGenerationException("Failed to generate MAC", e);
    }
    if (mac.length < 4) {
      throw new OTPGenerationException("Invalid MAC length: expected length > 3, actual is (" + mac.length + ")");
    }
    // The first four MAC bytes are combined into an int whose value modulo 10000 gives four
    // digits, zero-padded by the format below.
    final int x1 = (0xff & mac[0]) << 23;
    final int x2 = (0xff & mac[1]) << 16;
    final int x3 = (0xff & mac[2]) << 8;
    final int x4 = 0xff & mac[3];
    final long result = ((x1 | x2 | x3 | x4) % 10000);
    final String resultString = String.format("%04d%s", result, timeStr);

    final char[] otp = resultString.toCharArray();
    hideDigits(otp, 3, 4, 5);

    return new String(otp);
  }

  @Override
  public String generateCounterDIN() throws OTPGenerationException {
    final byte rnd[] = new byte[8];
    final byte td[] = new byte[din_td.length];
    System.arraycopy(din_td, 0, td, 0, din_td.length);

    // Increments and stores the counter before it is used, so the code reflects the new value.
    final int atc_counter = prepareTransactionCounter();

    // Add ATC to Transaction Data, use the 2 least significant bytes
    System.arraycopy(CipherUtils.int2bytes(atc_counter), 2, rnd, 0, 2);
    // The same two counter bytes go into the key block and the transaction data; counter 194 gives
    // 0x00 0xC2.
    System.arraycopy(rnd, 0, td, ATC_POS, 2);

    // Add Date and Time to Transaction Data
    getTimeMark(td, DATE_POS, null, -1);

    final byte[] mac;
    try {
      final byte[] wk = createWK(rnd);
      mac = CipherUtils.generateANSI_X_9_19_MAC(td, wk);
    } catch (final Exception e) {
      throw new OTPGenerationException("Failed to generate MAC", e);
    }
    if (mac.length < 4) {
      throw new OTPGenerationException("Invalid MAC length: expected length > 3, actual is (" + mac.length + ")");
    }

    final int x1 = (0xff & mac[0]) << 23;
    final int x2 = (0xff & mac[1]) << 16;
    final int x3 = (0xff & mac[2]) << 8;
    final int x4 = 0xff & mac[3];
    final long result = ((x1 | x2 | x3 | x4) % 10000);
    // Only the last two decimal digits of the counter are shown, so 194 gives the suffix 94.
    final String resultString = String.format("%04d%02d", result, atc_counter % 100);
    final char[] otp = resultString.toCharArray();

    hideDigits(otp, 3, 4, 5);

    return new String(otp);
  }

  @Override
  public String generateTimeCounterDIN() throws OTPGenerationException {
    final byte rnd[] = new byte[8];
    final byte td[] = new byte[din_td.length];
    System.arraycopy(din_td, 0, td, 0, din_td.length);

    // Add Date and Time to Transaction Data
    final String timeStr = getTimeMark(td, DATE_POS, rnd, 3);

    // Add ATC to Transaction Data, use the 2 least significant bytes
    final int atc_counter = prepareTransactionCounter();
    System.arraycopy(CipherUtils.int2bytes(atc_counter), 2, rnd, 0, 2);
    System.arraycopy(rnd, 0, td, ATC_POS, 2);

    final byte[] mac;
    try {
      final byte[] wk = createWK(rnd);
      mac = CipherUtils.generateANSI_X_9_19_MAC(td, wk);
    } catch (final Exception e) {
      throw new OTPGenerationException("Failed to generate MAC", e);
    }
    if (mac.length < 4) {
      throw new OTPGenerationException("Invalid MAC length: expected length > 3, actual is (" + mac.length + ")");
    }
    final int x1 = (0xff & mac[0]) << 23;
    final int x2 = (0xff & mac[1]) << 16;
    final int x3 = (0xff & mac[2]) << 8;
    final int x4 = 0xff & mac[3];
    final long result = ((x1 | x2 | x3 | x4) % 10000);
    final String resultString = String.format("%04d%02d%s", result, atc_counter % 100, timeStr);
    final char[] otp = resultString.toCharArray();

    hideDigits(otp, 3, 4, 5);
    // The first call masked the counter digits at 4 and 5 with the fourth MAC digit; this one
    // masks the time digits at 6 and 7 with the third.
    hideDigits(otp, 2, 6, 7);

    return new String(otp);
  }

  /**
   * Protected so a subclass can supply a fixed clock.
   */
  protected Date getCurrentDate() {
    return new Date();
  }

  /**
   * Packs digits two per byte over count bytes from byteIndex. Non-digits become nibble F, an odd
   * final digit is padded with F, and unused bytes become 0xFF. For example, "123" with count 3
   * gives 0x12 0x3F 0xFF; null leaves data untouched.
   */
  private void dec2bcd(final String val, int indexOfVal, final byte[] data, int byteIndex, final int count) {
    if (val == null) {
      return;
    }
    final int valLen = val.length();
    final int end = byteIndex + count;
    boolean cont = false;
    while (indexOfVal < valLen && byteIndex < end) {
      int n;
      final char c = val.charAt(indexOfVal);
      if (Character.isDigit(c)) {
        n = Character.digit(c, 10);
      } else {
        n = 0xf;
      }
      if (cont) {
        data[byteIndex] |= n;
        byteIndex++;
      } else {
        data[byteIndex] = (byte) (n << 4);
      }
      indexOfVal++;
      cont = !cont;
    }

    if (cont) {
      data[byteIndex] |= 0xf;
      byteIndex++;
    }
    while (byteIndex < end) {
      data[byteIndex] = -1;
      byteIndex++;
    }
  }

  private String getTimeMark(final byte[] timeBuffer, final int bufferPos, final byte[] randomData, final int randPos) {
    final Date date = getCurrentDate();
    final SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    // Hour and minute are read from the formatter's calendar, so setting UTC here makes the time
    // mark UTC as well as the date.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    final Calendar c = sdf.getCalendar();
    c.setTime(date);
    final int hours = c.get(Calendar.HOUR_OF_DAY);
    final int minutes = c.get(Calendar.MINUTE);
    // quarter-hours since midnight UTC
    final long time = Math.round((minutes + hours * 60) / 15D);
    final String dateStr = sdf.format(date);
    dec2bcd(dateStr, 0, timeBuffer, bufferPos, 3);
    // Rounding gives 0 to 96. For example, 10:07 UTC is 607/15 = 40.47, giving "40"; single digits
    // get a leading zero so the mark is always two digits.
    String timeStr = Long.toString(time);
    if (timeStr.length() < 2) {
      timeStr = '0' + timeStr;
    }
    // A negative randPos leaves the key block alone; otherwise the two digits become one BCD byte
    // at randPos, so "40" gives 0x40.
    if (randPos >= 0) {
      dec2bcd(timeStr, 0, randomData, randPos, 1);
    }

    return timeStr;
  }

  /**
   * Replaces the digits at encPos1 and encPos2, each by the table entry at (digit at timePos1 +
   * that digit) mod 10. For example, "123456" with 3, 4, 5: 4+5=9 gives '8' and 4+6=10 gives '7',
   * so the result is "123487".
   */
  private void hideDigits(final char[] din, final int timePos1, final int encPos1, final int encPos2) {
    final char[] idx = new char[]{'7', '5', '3', '9', '2', '6', '0', '4', '1', '8'};
    int res = din[timePos1] - '0';
    res += din[encPos1] - '0';
    din[encPos1] = res < 10 ? idx[res] : idx[res - 10];
    res = din[timePos1] - '0';
    res += din[encPos2] - '0';
    din[encPos2] = res < 10 ? idx[res] : idx[res - 10];
  }

}
