import org.junit.After;

/** A test that plays on a phone and ends its game afterwards, so that the next launch runs alone. */
abstract class PhoneTestBase {

	Phone phone;

	@After
	public void quit() {
		if (phone != null) {
			phone.quit();
		}
	}
}
