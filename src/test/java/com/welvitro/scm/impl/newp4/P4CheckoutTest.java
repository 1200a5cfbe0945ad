/*
 * Checks that P4Checkout decodes the escaped paths of a P4Fstat exactly once. "%2540" becomes
 * "%40", and reading the local path a second time does not turn that into "@".
 */
package com.welvitro.scm.impl.newp4;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class P4CheckoutTest {

  @Test
  public void pathsAreDecodedOnceHoweverOftenTheyAreRead() throws Exception {
    // a local file named "a%40b.txt", in the escaped form that the changelist hands over
    P4Fstat fstat = new P4Fstat();
    fstat.clientFile = "/ws/a%2540b.txt";
    fstat.depotFile = "//depot/a%2540b.txt";
    P4Checkout checkout = new P4Checkout(fstat, "5", "ws", null, null);

    assertEquals(new File("/ws/a%40b.txt"), checkout.getLocalPath());
    assertEquals(new File("/ws/a%40b.txt"), checkout.getLocalPath());
    assertEquals("//depot/a%40b.txt", checkout.getDepotPath(new NullProgressMonitor()));
  }
}
