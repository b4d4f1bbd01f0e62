/* Stand-in for the scene journal (com.talmetra.cejournal, another part of the product): what settings are restored from. */
package com.talmetra.cejournal;

public class CEJournal {
}
