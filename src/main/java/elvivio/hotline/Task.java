/*
 * Pairs an int type code with a CommonDataType payload, both settable; toString renders them as
 * <type, payload>.
 */
package elvivio.hotline;

import elvivio.utils.CommonDataType;

class Task
{
	public int type;
	CommonDataType cdt;
	
	public Task(int ty, CommonDataType dt)
	{
		setType(ty);
		setCDT(dt);
	}
	
	public CommonDataType getCDT() { return cdt; }
	public void setCDT(CommonDataType c) { cdt = c; }
	
	public int getType() { return type; }
	public void setType(int ty) { type = ty; }

	public String toString()
	{
		return "<"+type+", "+cdt+">";
	}
}
