package sofia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
  @Test
  public void firstStartShowsCentreWithHintAndStreets() throws Exception {
    Phone phone = Phone.start();
    System.out.println(phone.screen() + " " + Phone.painted);
  }
}
