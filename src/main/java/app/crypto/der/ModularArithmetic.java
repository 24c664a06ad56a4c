/*
 * Implements unsigned multi-word arithmetic on arrays of 32-bit words stored least significant
 * first, for Montgomery-style modular work: squaring with reduction, reduction of an existing
 * value, and interleaved multiply-and-reduce. Each reducing routine picks a multiple of the
 * modulus through the word `inverse` so the lowest word cancels, then shifts the value down one
 * word per round, and subtracts the modulus once at the end if the value is still not below it.
 * The helpers return their results through the public fields result, carry, low, high and
 * resultWords. Callers read these right after each call, so one instance serves one computation at
 * a time.
 */
package app.crypto.der;

public final class ModularArithmetic {
    /**
     * result and carry hold the wrapped sum and its carry bit from the latest addWithCarry call,
     * and low and high hold the two halves of the latest multiplyWord call; sum is scratch.
     */
    public int result;
    public int carry;
    public int sum;
    public int low;
    public int high;
    /**
     * modSubtract writes its difference here. With 65 words, the reductions that pass size+1 words
     * to it need size to be at most 64.
     */
    public int[] resultWords = new int[65];
    public int[] productWords = new int[131];
    public int[] modulusWords = new int[66];

    public static String unscramble(final String text) {
        char[] chars = text.toCharArray();

        for (int i = chars.length - 1; i >= 0; i += -1) {
            chars[i] = (char) (chars[i] ^ 'Y');
            if (--i < 0) {
                break;
            }

            chars[i] = (char) (chars[i] ^ '\r');
        }

        return new String(chars);
    }

    /**
     * Writes a - b into resultWords when a is larger and returns that result's length with leading
     * zero words trimmed (at least 1). Equal inputs give one zero word and return 1. A smaller a
     * returns -1 and leaves resultWords as it was. Both sizes must already exclude leading zero
     * words, because compareMagnitude decides on size first.
     */
    public int modSubtract(int[] a, int sizeA, int[] b, int sizeB) {
        this.resetCarry();
        int comparison = this.compareMagnitude(a, sizeA, b, sizeB);
        if (comparison == 1) {
            int carryIn = 1;
            int i = 0;

            // Each word is a[i] + ~b[i] + carryIn, the two's-complement form of a[i] - b[i] -
            // borrow. carryIn stays 0 or 1 because the first add can only carry when it wraps to
            // zero, and then the second add cannot. Example: a[i]=5, b[i]=3, carryIn=1 gives
            // 0xFFFFFFFD, then +5 gives 2 with carry 1.
            while (i < sizeB) {
                this.addWithCarry(b[i] ^ -1, carryIn);
                int partial = this.result;
                carryIn = this.carry;
                this.addWithCarry(a[i], partial);
                this.resultWords[i] = this.result;
                carryIn += this.carry;
                ++i;
            }

            // Above b's length only the borrow moves on. carryIn 0 means a borrow is pending, so
            // the word drops by one, and the borrow clears at the first nonzero word of a.
            while (i < sizeA) {
                if (carryIn != 0) {
                    this.resultWords[i] = a[i];
                } else {
                    this.resultWords[i] = a[i] - 1;
                }

                carryIn = carryIn != 0 || a[i] != 0 ? 1 : 0;
                ++i;
            }

            while (sizeA > 1 && this.resultWords[sizeA - 1] == 0) {
                --sizeA;
            }

            return sizeA;
        } else if (comparison == 0) {
            this.resultWords[0] = 0;
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Decides by word count first, so a longer array counts as larger only when callers trimmed
     * their leading zeros. Equal counts are compared from the top word down, with each word masked
     * to unsigned. Example: 0x80000000 against 1 returns 1, though as a signed int it is negative.
     */
    public int compareMagnitude(final int[] first, final int firstSize, final int[] second, final int secondSize) {
        if (firstSize > secondSize) {
            return 1;
        } else if (firstSize < secondSize) {
            return -1;
        } else {
            // 字长从大到小比较
            for (int i = firstSize - 1; i >= 0; --i) {
                if ((((long) first[i]) & 4294967295L) > (((long) second[i]) & 4294967295L)) {
                    return 1;
                }

                if ((((long) first[i]) & 4294967295L) < (((long) second[i]) & 4294967295L)) {
                    return -1;
                }
            }

            return 0;
        }
    }

    /**
     * Returns input squared times 2^(-32*size) modulo modulus, trimmed, assuming inverse *
     * modulus[0] is -1 mod 2^32 so that each round's low word cancels. The square is built as
     * doubled cross products plus the single-word squares, and then size reduction rounds follow.
     */
    public int[] montgomerySquare(final int[] input, final int[] modulus, final int inverse, final int size) {
        int[] product = new int[(input.length << 1) + 1];
        long carry = 0L;
        // Cross products input[i] * input[j] for j < i
        int i;

        // Row i adds input[i]*input[j] for each j<i at positions i+j and leaves its final carry in
        // product[2i], which row i+1 then adds onto. product[0] stays zero because i+j is at least
        // 1.
        for (i = 1; i < input.length; ++i) {
            carry = 0L;
            for (int j = 0; j < i; ++j) {
                long value = (((long) input[i]) & 4294967295L) * (((long) input[j]) & 4294967295L) + (
                        (((long) product[i + j]) & 4294967295L) + (carry));
                product[i + j] = (int) (value & 4294967295L);
                carry = value >>> 32;
            }

            product[i << 1] = (int) (carry & 4294967295L);
        }

        carry = 0L;

        // Shift the cross products left by one bit
        int shiftIndex = (input.length - 1) << 1;

        // Doubling runs from the top word down. A word whose top bit is set first adds 1 to the
        // word above, which has already been shifted, so the bit moved up is not doubled again.
        // product[0] is zero and is skipped.
        while (shiftIndex > 0) {
            if ((product[shiftIndex] & Integer.MIN_VALUE) != 0) {
                ++product[shiftIndex + 1];
            }

            product[shiftIndex] <<= 1;
            --shiftIndex;
        }

        // Add the squares of the single words
        i = 0;

        // Each input[i]^2 lands on words 2i and 2i+1, and carry takes what overflows into word
        // 2i+2.
        while (i < input.length) {
            long square = (((long) input[i]) & 4294967295L) * (((long) input[i]) & 4294967295L);

            int index = i << 1;
            long total = square + (((long) product[index]) & 4294967295L) + carry;
            product[index] = (int) (total & 4294967295L);
            ++index;
            carry = (total >>> 32) + (((long) product[index]) & 4294967295L);
            product[index] = (int) (carry & 4294967295L);
            carry >>>= 32;
            ++i;
        }

        // Montgomery reduction, one word per round
        i = 0;

        // factor makes product[0] + modulus[0]*factor zero mod 2^32, so only its high half is
        // kept. Every word is then stored one position lower, which divides by 2^32 per round.
        while (i < size) {
            long factor = (((long) product[0]) & 4294967295L) * (inverse & 4294967295L) & 4294967295L;
            long reduceCarry = ((((long) modulus[0]) & 4294967295L) * factor + (((long) product[0]) & 4294967295L)) >>> 32;
            int j = 1;

            while (j < size) {
                long value = (((long) modulus[j]) & 4294967295L) * factor + (((long) product[j]) & 4294967295L) +
                        reduceCarry;
                product[j - 1] = (int) (value & 4294967295L);
                reduceCarry = value >>> 32;
                ++j;
            }

            // Words above the modulus only absorb the carry. The bound shrinks by one each round
            // because the top word has moved down.
            while (j <= (input.length << 1) - i) {
                reduceCarry += (((long) product[j]) & 4294967295L);
                product[j - 1] = (int) (reduceCarry & 4294967295L);
                reduceCarry >>>= 32;
                ++j;
            }

            product[j - 1] = (int) (reduceCarry & 4294967295L);
            ++i;
        }

        // Trim leading zero words
        int length = size + 1;

        // The reduced value fits in the low size+1 words. Trimming keeps compareMagnitude's
        // size-first test valid and keeps one word for zero.
        while (product[length - 1] == 0 && length > 1) {
            --length;
        }

        // Is product bigger than modulus?  If so, subtract the modulus.
        if (compareMagnitude(product, length, modulus, size) >= 0) {
            // 这里是模约简的具体动作。
            int resultSize = modSubtract(product, length, modulus, size);
            // Convert result to the return array
            int[] reduced = new int[resultSize];
            System.arraycopy(this.resultWords, 0, reduced, 0, resultSize);
            return reduced;
        } else {
            int[] trimmed = new int[length];
            System.arraycopy(product, 0, trimmed, 0, length);
            return trimmed;
        }
    }

    public void resetCarry() {
        this.result = 0;
        this.carry = 0;
        this.sum = 0;
        this.low = 0;
        this.high = 0;
    }

    /**
     * Adds as unsigned 32-bit values. The carry out of bit 31 is set when both top bits are 1, or
     * when exactly one is and the sum's top bit is 0. Example: 0xFFFFFFFF + 1 gives sum 0, and
     * (x^y) & ~sum has bit 31 set, so carry is 1.
     */
    public void addWithCarry(final int first, final int second) {
        // Performs x+y; result is accessed by this.result (unsigned);
        // 如果是2个32位的数相加,那需要将其认为是无符号的64位数。
        this.sum = (int) ((((long) first) & 4294967295L) + (((long) second) & 4294967295L));
        // Carry out of the top bit
        this.carry = (first & second | (first ^ second) & ~this.sum) >>> 31;
        this.result = this.sum;
    }

    /**
     * Splitting into 16-bit halves keeps each partial product within an unsigned 32-bit int. The
     * largest possible first*second + addend is 2^64 - 2^32, so low and high together lose
     * nothing.
     */
    public void multiplyWord(final int first, final int second, final int addend) {
        // Performs a 32x32 --> 64 bit multiply, followed by a 64-bit add.
        // The lower 32 bits of the result are deposited in low; the upper
        // 32 bits are deposited in high.
        int firstHigh = first >>> 16;
        int firstLow = first & '\uffff';
        int secondHigh = second >>> 16;
        int secondLow = second & '\uffff';
        // 相当于乘数数的低16位乘以被乘数的低16位再加上中间的carry将高16位作为进位，低16位作为本位。
        int lowProduct = (int) ((((long) firstLow) * ((long) secondLow) & 4294967295L) + (addend & '\uffff'));
        int crossHighLow = secondLow * firstHigh;
        int crossLowHigh = firstLow * secondHigh;
        int middle = (lowProduct >>> 16) + (crossHighLow & '\uffff') + (crossLowHigh & '\uffff') + (addend >>> 16);
        this.low = middle << 16 | lowProduct & '\uffff';
        // 计算high的16位，并将基数加上进位得到当前的基数。
        this.high = (int) ((((long) firstHigh) * ((long) secondHigh) & 4294967295L) + (middle >>> 16) +
                           (crossHighLow >>> 16) + (crossLowHigh >>> 16));
    }

    /**
     * Reduces an existing value of up to 2*size words (longer input is cut) and returns value
     * times 2^(-32*size) mod modulus as exactly size words, under the same inverse rule. Because
     * int multiplication wraps, accumulator[i]*inverse is already the needed factor mod 2^32.
     * Round i adds factor*modulus shifted i words, which zeroes accumulator[i], and carries into
     * the spare top word.
     */
    public int[] montgomeryMultiply(int[] input, final int[] modulus, final int inverse, final int size) {
        int[] accumulator = new int[(size << 1) + 1];
        this.resetCarry();
        // Initialize accumulator with input
        System.arraycopy(input, 0, accumulator, 0, input.length < size << 1 ? input.length : size << 1);
        int carryIn = 0;

        // Outer loop
        for (int i = 0; i < size; ++i) {
            // Multiply and add the next multiple of modulus to the accumulator
            int factor = accumulator[i] * inverse;
            int j = 0;

            while (j < size) {
                this.multiplyWord(modulus[j], factor, accumulator[i + j]);
                int lowWord = this.low;
                int highWord = this.high;
                this.addWithCarry(lowWord, carryIn);
                accumulator[i + j] = this.result;
                int carryOut = this.carry;
                ++j;
                // A high half of 0xFFFFFFFF only occurs with a low half of 0. Then adding carryIn
                // cannot carry, so carryOut + highWord never wraps.
                carryIn = carryOut + highWord;
            }

            while (carryIn != 0) {
                this.addWithCarry(accumulator[i + j], carryIn);
                accumulator[i + j] = this.result;
                ++j;
                carryIn = this.carry;
            }
        }

        // After size rounds the low size words are zero. Moving words size..2*size to the bottom
        // divides the value by 2^(32*size).
        int[] upper = new int[size + 1];
        System.arraycopy(accumulator, size, upper, 0, size + 1);
        System.arraycopy(upper, 0, accumulator, 0, size + 1);

        // 进一步检查这个数是否大于模数 如果大于的话就要需要进行变换
        if (accumulator[size] != 0 || compareMagnitude(accumulator, size, modulus, size) >= 0) {
            // Subtract the modulus and save difference in accumulator
            int borrow = 1;
            int j = 0;

            // A nonzero top word means the value is at least 2^(32*size) and so above the modulus.
            // The subtraction covers size words, drops its final borrow (which cancels that top
            // word), and runs only once.
            while (j < size) {
                this.addWithCarry(modulus[j] ^ -1, borrow);
                int partial = this.result;
                int previousCarry = this.carry;
                this.addWithCarry(accumulator[j], partial);
                accumulator[j] = this.result;
                borrow = previousCarry + this.carry;
                ++j;
            }
        }

        // Return the lowest size words of the accumulator
        int[] reduced = new int[size];
        System.arraycopy(accumulator, 0, reduced, 0, size);
        return reduced;
    }

    /**
     * Returns multiplicand * multiplier * 2^(-32*size) mod modulus, trimmed. Each round adds
     * multiplicand[i]*multiplier and factor*modulus, then shifts down one word. Both operands must
     * have at most size words: a longer multiplier runs past the size+1-word accumulator, and a
     * longer multiplicand adds extra shifts.
     */
    public int[] montgomeryReduce(final int[] multiplicand, final int[] multiplier, final int[] modulus,
                                  final int inverse, final int size) {
        int[] accumulator = new int[size + 1];

        // Outer loop
        int i;
        int j;
        for (i = 0; i < multiplicand.length; ++i) {
            // Inner loop to add multiplier to result
            long product = (((long) multiplicand[i]) & 4294967295L) * (multiplier[0] & 4294967295L) +
                    (accumulator[0] & 4294967295L);
            // 字长截取
            long factor = (inverse * product) & 4294967295L;
            // The product's high half is kept apart from carry and added back after each shift, so
            // the two 64-bit terms are never added at full width.
            long carry = ((((modulus[0] & 4294967295L) * (factor) + (product & 4294967295L)) >>> 32) + (product >>>
                                                                                                        32));

            for (j = 1; j < multiplier.length; ++j) {
                product = (((long) multiplicand[i]) & 4294967295L) * (multiplier[j] & 4294967295L) + (accumulator[j] &
                                                                                                       4294967295L);
                carry += (modulus[j] & 4294967295L) * factor + (product & 4294967295L);
                accumulator[j - 1] = (int) (carry & 4294967295L);
                carry = (carry >>> 32) + (product >>> 32);
            }

            // Above the multiplier's length, each word only takes the existing accumulator word
            // plus its modulus multiple.
            while (j < size) {
                carry += (((long) accumulator[j]) & 4294967295L) + factor * (modulus[j] & 4294967295L);
                accumulator[j - 1] = (int) (carry & 4294967295L);
                carry >>>= 32;
                ++j;
            }

            carry += (((long) accumulator[j]) & 4294967295L);
            accumulator[j - 1] = (int) (carry & 4294967295L);
            accumulator[j] = (int) ((carry >>> 32) & 4294967295L);
        }

        // If the multiplicand is shorter than size, these reduction-only rounds make up the
        // missing shifts so the total stays size.
        while (i < size) {
            long factor = (accumulator[0] & 4294967295L) * (inverse & 4294967295L) & 4294967295L;
            long carry = ((modulus[0] & 4294967295L) * factor + (accumulator[0] & 4294967295L)) >>> 32;

            for (j = 1; j < size; ++j) {
                long value = (modulus[j] & 4294967295L) * factor + (accumulator[j] & 4294967295L) + carry;
                accumulator[j - 1] = (int) value;
                carry = value >>> 32;
            }

            long last = carry + (accumulator[j] & 4294967295L);
            accumulator[j - 1] = (int) last;
            accumulator[j] = (int) (last >>> 32);
            ++i;
        }

        // Trim leading zero words
        i = size + 1;

        // Same trimming and single final subtraction as in montgomerySquare.
        while (accumulator[i - 1] == 0 && i > 1) {
            --i;
        }

        if (compareMagnitude(accumulator, i, modulus, size) >= 0) {
            // Subtract the modulus and save difference in result
            j = modSubtract(accumulator, i, modulus, size);
            int[] reduced = new int[j];
            System.arraycopy(this.resultWords, 0, reduced, 0, j);
            return reduced;
        } else {
            int[] trimmed = new int[i];
            System.arraycopy(accumulator, 0, trimmed, 0, i);
            return trimmed;
        }
    }
}
