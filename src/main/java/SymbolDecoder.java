/**
 * Builds and holds a lookup table for decoding prefix codes read from an ImageDecoder bit stream.
 * reset reads the code description: a maximum length, the number of codes of each length, and the
 * symbols in length order. buildTable then fills outputs and lengths, indexed by maxCodeLength-bit
 * values, with each slot's symbol and code length. readSymbol hands these tables and mask to the
 * decoder; release nulls all four arrays, after which reset and readSymbol cannot be used.
 */
class SymbolDecoder
{
  int maxCodeLength;
  int mask;
  /**
   * lengthCounts[i] is the number of symbols whose code is i bits long.
   */
  char[] lengthCounts = new char[32];
  /**
   * Symbols in the order their codes are assigned, at most 256.
   */
  char[] symbols = new char[256];
  char[] outputs = new char[4096];
  char[] lengths = new char[4096];
  ImageDecoder decoder;

  SymbolDecoder(ImageDecoder decoder) { this.maxCodeLength = 0;
    this.decoder = decoder;
  }

  void release() {
    this.outputs = null;
    this.lengths = null;
    this.symbols = null;
    this.lengthCounts = null;
  }

  void reset() throws Exception
  {
    int unsafe = ScriptObject.unsafeFlag;
    // Each field is taken with readBits and then passed with skipBits of the same width.
    this.maxCodeLength = this.decoder.readBits(4, 15);
    this.decoder.skipBits(4);

    // mask keeps the low maxCodeLength bits, so a length of 2 gives 3.
    this.mask = (1 << this.maxCodeLength) - 1;

    // A zero maximum length means a single symbol. It is counted at length zero, so the symbol
    // loop below reads exactly one symbol.
    if (this.maxCodeLength == 0)
    {
      this.lengthCounts[0] = '\001';
      if (unsafe != 0)
        this.lengthCounts[0] = '\0';
    }
    else {
      this.lengthCounts[0] = '\0';
    }
    int i = 1;
    int countFlag = unsafe != 0 ? 0 : 1;
    while (true) {
      if (countFlag != 0) {
        if (i <= this.maxCodeLength) {
          countFlag = 0;
          continue;
        }
        int next = 0;
        i = 0;
        if (unsafe == 0) {
          int lenFlag = unsafe != 0 ? 0 : 1;
          while (true) {
            if (lenFlag != 0) {
              if (i > this.maxCodeLength) {
                buildTable();
                return;
              }
              lenFlag = 0;
              continue;
            }
            int n = 0;
            int symbolFlag = unsafe != 0 ? 0 : 1;
            while (true) {
              if (symbolFlag != 0) {
                if (n >= this.lengthCounts[i]) {
                  i++;
                  lenFlag = 1;
                  break;
                }
                symbolFlag = 0;
                continue;
              }
              // Symbols are read grouped by length, starting from length zero.
              this.symbols[(next++)] = (char)this.decoder.readBits(8, 255);
              this.decoder.skipBits(8);

              n++; symbolFlag = 1;
            }
          }
        }
      } else {
        this.lengthCounts[i] = (char)this.decoder.readBits(8, 255);
        this.decoder.skipBits(8);
      }
      i++; countFlag = 1;
    }
  }

  void buildTable()
  {
    int unsafe = ScriptObject.unsafeFlag;
    // With no code bits, every slot holds symbols[0] with a stored length of zero.
    if (this.maxCodeLength == 0) {
      int i = 0;
      int slotFlag = unsafe != 0 ? 0 : 1;
      while (true) {
        if (slotFlag != 0) {
          if (i >= 4096) {
            return;
          }
          slotFlag = 0;
          continue;
        }
        this.lengths[i] = '\0';
        this.outputs[i] = this.symbols[0];

        i++; slotFlag = 1;
      }
    }
    // per-symbol code lengths, then canonical codes, then the lookup table
    char[] symbolLengths = new char[257];
    short[] codes = new short[256];
    int index = 0;
    // The first pass lists each symbol's length in order and ends with a 0 terminator, which is
    // why symbolLengths has one more slot than symbols.
    int len = 1;
    int lenFlag = unsafe != 0 ? 0 : 1;
    while (true) {
      int code;
      if (lenFlag != 0) {
        if (len <= this.maxCodeLength) {
          lenFlag = 0;
          continue;
        }
        symbolLengths[index] = '\0';
        code = 0;
        index = 0;
        int currentLength = symbolLengths[0];
        if (unsafe == 0) {
          // Codes are canonical: consecutive symbols of one length get consecutive codes, and each
          // step to a longer length shifts the next code left by one bit.
          while (true) {
            int codeFlag;
            if (symbolLengths[index] == '\0') {
              index = 0;
              int bitLength = 1;
              if (unsafe == 0) {
                int bitFlag = unsafe != 0 ? 0 : 1;
                while (true) {
                  if (bitFlag != 0) {
                    if (bitLength > this.maxCodeLength) {
                      return;
                    }
                    bitFlag = 0;
                    continue;
                  }
                  int n = 1;
                  int countFlag = unsafe != 0 ? 0 : 1;
                  while (true) {
                    if (countFlag != 0) {
                      if (n > this.lengthCounts[bitLength]) {
                        bitLength++;
                        bitFlag = 1;
                        break;
                      }
                      countFlag = 0;
                      continue;
                    }
                    // Each code fills the 2^(maxCodeLength - bitLength) slots that start at the
                    // code shifted left. For example, lengths 1, 2, 2 for s0, s1, s2 with
                    // maxCodeLength 2 give codes 0, 10 and 11. Slots 0 and 1 then hold s0 with
                    // length 1, slot 2 holds s1 and slot 3 holds s2, both with length 2.
                    int slot = codes[index] << this.maxCodeLength - bitLength;
                    int remaining = 1 << this.maxCodeLength - bitLength;
                    int fillFlag = unsafe != 0 ? 0 : 1;
                    while (true) {
                      if (fillFlag != 0) {
                        int left = remaining;
                        remaining = left - 1;
                        if (left != 0) {
                          fillFlag = 0;
                          continue;
                        }
                        index++;
                        if (unsafe == 0) {
                          n++;
                          countFlag = 1;
                          break;
                        }
                      } else {
                        this.outputs[slot] = this.symbols[index];
                        this.lengths[slot] = (char)bitLength;
                      }
                      slot++;
                      fillFlag = 1;
                    }
                  }
                }
              }
              codeFlag = 0;
            } else {
              codeFlag = 1;
            }
            while (true) {
              if (codeFlag != 0) {
                if (symbolLengths[index] != currentLength) {
                  code <<= 1;
                  if (unsafe == 0) {
                    currentLength++;
                    break;
                  }
                  codeFlag = 0;
                  continue;
                }
                codes[(index++)] = (short)code;
                codeFlag = 0;
                continue;
              }
              code++;
              codeFlag = 1;
            }
          }
        }
      } else {
        code = 0;
      }
      int symbolFlag = unsafe != 0 ? 0 : 1;
      while (true) {
        if (symbolFlag != 0) {
          if (code >= this.lengthCounts[len]) {
            len++;
            lenFlag = 1;
            break;
          }
          symbolFlag = 0;
          continue;
        }
        symbolLengths[(index++)] = (char)len;
        code++;
        symbolFlag = 1;
      }
    }
  }

  final int readSymbol()
    throws Exception
  {
    // Needs reset to have run, so the tables and mask match the current code.
    return this.decoder.decodeSymbol(this.lengths, this.outputs, this.maxCodeLength, this.mask);
  }

  final int readFlag() throws Exception
  {
    // Reads a single bit straight from the decoder, without the table.
    return this.decoder.readBit();
  }
}
