/*
 * Plain data holder of public device fields plus an on/off flag, whose toString shows only name
 * and fullmodelno.
 */
package com.fenbevel.ceres.whs;

public class ItemModel
{
    public String id;
    public String name;
    public String did;
    public String fullmodelno;
    
    public String password;
    public String bind;
    public String parent;
    public String child;
    public String nodeid;
    public String busname;
	 
	 public boolean stateOnOff;
	 public String newSiren;
	 
	 @Override
	 public String toString()
	 {
		 return "name = " + name + ", fullmodelno = " + fullmodelno;
	 }
}
