/*
 * Supplies the fixed list of DTO groups as "name,number" strings, from NO_DTO_GR at -1 through XDS
 * at 4, and builds both labeled variants from that same list.
 */
package com.melvitro.dto.base.creator;

import com.spirit.configuration.abstrac.MultiValueClass;

import java.util.ArrayList;

public class DtoGroupValuesLoader  extends MultiValueClass {

	public  String []  getMultiValues() {
		try {
			ArrayList <String>list= new ArrayList<String>();
			
			list.add("NO_DTO_GR,-1");//must be the first alwayes !!
			list.add("IDP,0");
			list.add("Archive,1");
			list.add("PIX,2");
			list.add("LOG,3");
			list.add("XDS,4");

			return  list.toArray(new String[list.size()]);  
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// Reached only if building the list throws; the caller then gets one message string
		// instead of group entries.
		return new String[]{"error loading AdapterValidatorValuesLoader !!"};
	}

	@Override
	public String[] getMultiValues(String paramName) {
		return new String[0];
	}

	@Override
	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}
	@Override
	public String[][] getLabeledMultiValues(String paramName) {
		// Ignores paramName, so the labels match the unparameterized call.
		return toLabeledMultiValues(getMultiValues());
		
	}


}
