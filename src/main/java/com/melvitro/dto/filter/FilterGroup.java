/*
 * Builds a parenthesised WHERE-clause fragment from an ordered list of filter values and nested
 * groups, joined by OR/AND words kept in a second list. Each value is escaped against this group's
 * data source config when it is added, so the constructor must set that config first. createSQL
 * writes the text with '?' placeholders, or with quoted values when printable, and
 * appendValuesToStmt then binds parameters in the same depth-first order that fillupValues also
 * uses.
 */
package com.melvitro.dto.filter;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.db.DtoStatement;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class group the filterValues by OR or AND.
 * The ( ) boxes are created by using FilterGroup when you need to group the FilterValues.
 * Filtergroups can be nested
 *
 */

public class FilterGroup implements Serializable {
  private static final String OR_RELATION   = "OR";
  private static final String AND_RELATION  = "AND";

  /**
   * Holds FilterValue and FilterGroup objects in insertion order; the placeholders written by
   * createSQL and the parameters bound by appendValuesToStmt both follow this order.
   */
  private Vector filterValues = new Vector();
  /**
   * Relation words are matched by position: entry k is written after the k-th element of
   * filterValues. Example: setValue(a) then setORValue(b) gives values [a, b] and relations [OR],
   * so the text reads (a OR b), and b, having no entry, ends the group.
   */
  private Vector filterValueRelation = new Vector();
  private DataSourceCfgs.DataSourceCfg dsCfg = null;

  public FilterGroup(DataSourceCfgs.DataSourceCfg dsCfg) {
    this.dsCfg = dsCfg;
  }

  public FilterGroup(DataSourceCfgs.DataSourceCfg dsCfg, FilterValue fv) {
    this.dsCfg = dsCfg;
    _setValue(fv);
  }

  public FilterGroup(int dtoGr) {
    dsCfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGr);
  }

  public FilterGroup(int dtoGr, FilterValue fv) {
    dsCfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGr);
    _setValue(fv);
  }

  public void setORValue(FilterValue fv) {
    _setValue(fv);
    filterValueRelation.addElement(OR_RELATION);
  }

  public void setANDValue(FilterValue fv) {
    _setValue(fv);
    filterValueRelation.addElement(AND_RELATION);
  }

  public void setValue(FilterValue fv) {
    _setValue(fv);
  }

  public void setORGroup(FilterGroup fg) {
    _setGroup(fg);
    filterValueRelation.addElement(OR_RELATION);
  }

  public void setANDGroup(FilterGroup fg) {
    _setGroup(fg);
    filterValueRelation.addElement(AND_RELATION);
  }

  public void setGroup(FilterGroup fg) {
    _setGroup(fg);
  }

  /**
   * Set to true through FilterValue.escapeValue once any added value reports an escape; a later
   * value never sets it back to false.
   */
  private boolean filterValueEscaped = false;

  private boolean needEscape = false;
  private void _setValue(FilterValue fv) {
    // escape the value with the settings of this group's data source
    fv.escapeValue(this);
    filterValues.addElement(fv);
  }

  private void _setGroup(FilterGroup fg) {
    filterValues.addElement(fg);
}

  public void createSQL(DTOBaseHandle DTOHandler, StringBuffer sb, String tableName, boolean printable) {
    sb.append("(");

    int i = 1;
    Enumeration en = filterValues.elements();
    Object filterobject;
    FilterValue fv;
    while (en.hasMoreElements()) {
    	filterobject = en.nextElement();
    	if (filterobject instanceof FilterGroup) {
    		// The nested group is rendered into its own buffer and so brings its own parentheses.
    		StringBuffer bufferGroup = new StringBuffer();
    		((FilterGroup)filterobject).createSQL (DTOHandler,bufferGroup, tableName, printable);
        	sb.append(bufferGroup.toString());
    	}
    	else if (filterobject instanceof FilterValue) {
    		fv = (FilterValue) filterobject;
    		if (printable) {
          String escStr = "";
          // The data source's escape char follows the quoted value only when the value's holder
          // reports that escaping was done.
          if (fv.getEscapeStringHolder() != null && fv.getEscapeStringHolder().isEscapeDone())
             escStr = ConfigProps.specialize(dsCfg).getEscapeChar(fv.isLikeFilterValue());
          if (fv.getOperator().equals(FilterValue.IS_OPERATOR))
            sb.append(fv.getPrintableColumnDBName(DTOHandler) + " " + fv.getOperator() + " " + fv.getValue() + " " + escStr);
          else
        		sb.append(fv.getPrintableColumnDBName(DTOHandler) + " " + fv.getOperator() + " '" + fv.getValue() + "' " + escStr);
    		} else {
    			// IN and IS values go into the text as they stand, and inner selects as literals;
    			// every other operator gets a '?' placeholder, matching the cases where
    			// setValueToStmt binds. getColumnDBName may upper-case the value here, so
    			// createSQL must run before appendValuesToStmt.
    			if (fv.getOperator().equals(FilterValue.IN_OPERATOR))
    				sb.append(fv.getColumnDBName(DTOHandler) + " " + fv.getOperator() + " " + fv.getValue());
          else if (fv.getOperator().equals(FilterValue.IS_OPERATOR))
            sb.append(fv.getColumnDBName(DTOHandler) + " " + fv.getOperator() + " " + fv.getValue());
          else if (fv.isInnerSelect())
    				sb.append(fv.getColumnDBName(DTOHandler) + " " + fv.getOperator() + " " + fv.getValueForInnerSql(DTOHandler)+"  ");
    			else
    				sb.append(fv.getColumnDBName(DTOHandler) + " " + fv.getOperator() + " ? ");      	      	
    		}
    	}
        if (filterValueRelation.size() >= i) {
          sb.append(" " + filterValueRelation.elementAt(i - 1) + " ");
        }
        i++;  		
    }
    sb.append(")");
  }

  /**
   * Adds every leaf value, nested groups included, to values in depth-first order.
   */
  public void fillupValues(Vector values) {	
    fillValues(values, filterValues);
  }

  private void fillValues(Vector values, Vector filterVal) {
	Enumeration en = filterVal.elements();
	Object obj;
	while (en.hasMoreElements()) {
		obj = en.nextElement();
		if (obj instanceof FilterValue) {
			FilterValue fv = (FilterValue) obj;
			values.addElement(fv.getValue());
	    	continue;
		}
		if (obj instanceof FilterGroup) {
			fillValues(values,((FilterGroup) obj).filterValues);
		}
	}
  }

  /**
   * valueCnt is the last parameter index already used, and the return value is the last index used
   * after this group. Example: starting at 2 with an IN value then an = value, the IN call returns
   * false so the count goes to 3 and back to 2, and the = value is bound at 3, returning 3.
   */
  public int appendValuesToStmt(DTOBaseHandle DTOHandler, DtoStatement stmt, int valueCnt) throws SQLException{
    return _appendValuesToStmt(DTOHandler, stmt, valueCnt, filterValues);
  }

  private int _appendValuesToStmt(DTOBaseHandle DTOHandler, DtoStatement stmt, int valueCnt, Vector filterVal) throws SQLException {
  	Enumeration en = filterVal.elements();
  	Object obj;
  	while (en.hasMoreElements()) {
    boolean lastDone;
  		obj = en.nextElement();
  		if (obj instanceof FilterValue) {
  		  FilterValue fv = (FilterValue) obj;
  			valueCnt++;
        lastDone = fv.setValueToStmt(DTOHandler, stmt, valueCnt);
        if (!lastDone)
          valueCnt--;
  	    	continue;
  		}
  		if (obj instanceof FilterGroup) {
  			valueCnt = _appendValuesToStmt(DTOHandler, stmt, valueCnt, ((FilterGroup) obj).filterValues);
  		}
  	}
  	return valueCnt;
  }

  public boolean isFilterValueEscaped() {
    return filterValueEscaped;
  }

  public void setFilterValueEscaped(boolean filterValueEscaped) {
    this.filterValueEscaped = filterValueEscaped;
  }

  public DataSourceCfgs.DataSourceCfg getDsCfg() {
    return dsCfg;
  }
}
