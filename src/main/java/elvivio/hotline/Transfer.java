/*
 * Field holder pairing remote and local strings with their data and rsrc sizes and a Meterable.
 */
package elvivio.hotline;

import elvivio.utils.Meterable;

class Transfer
{

	public String remote;
	public int remote_data_size;
	public int remote_rsrc_size;
	
	public String local;
	public int local_data_size;
	public int local_rsrc_size;

	public Meterable meter;
}
