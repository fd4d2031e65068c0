/**
 * Its only method prints a fixed two-line text to standard output and takes no input.
 */
public class What
{
	public static void main(String[] argv)
	{
		System.out.println(
			"@(#)" + "/vobs/cello/sec/control_dm/orb_emc_lm syrimex_s jvm cppswdi_lmbuild_orbemc_cpp_89.7.1\n" +
			"@(#)" + "CXC1721556 R79X01 2012-12-20 05:23:52 MET " + "93d604ca-c792c62e-92d5" + "\n");
	}
}
