package com.calvevia.hcpda.uhf;

import static org.junit.Assert.assertEquals;

import com.calvevia.hcpda.uhf.ui.main.ParseUpc;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ParseUpcTest {

    @Test
    public void mainPrintsGtinAndSerialOfSampleEpc() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ParseUpc.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("GTIN-14: 00194346717538\nSerial:  098000003004\n",
                buf.toString().replace("\r", ""));
    }

    /** Company prefix and item reference keep their leading zeros; the indicator digit leads. */
    @Test
    public void gtinKeepsEveryDigitOfCompanyAndItem() {
        assertEquals("00012345007897", ParseUpc.parseToGtin14("303400C0E400C5400012D687"));
        assertEquals("76141410000013", ParseUpc.parseToGtin14("30223BF69FE505C000000005"));
    }

    /** The inventory page shows "UPC: --" for EPCs that are not SGTIN-96, relying on this throw. */
    @Test(expected = IllegalArgumentException.class)
    public void nonSgtinHeaderIsRejected() {
        ParseUpc.parseToGtin14("48454C4C4F2D524649442D31");
    }
}
