/*
 * Holds one column condition, a field number with an operator and a value, and turns it into SQL
 * for FilterGroup. The constructor reads '*' and '?' in string values as wildcard hints and picks
 * a like operator; escapeValue, called when the value joins a group, escapes the string and adds
 * '%' wildcards. getColumnDBName names the column and may upper-case the value to match an UPPER()
 * column; afterwards setValueToStmt binds the value as a parameter, or getValueForInnerSql renders
 * it as a literal.
 */
package com.melvitro.dto.filter;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.db.EscapeStringHolder;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.db.DtoStatement;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.apache.log4j.Category;

public class FilterValue implements Serializable {

  public static final String EQUAL_OPERATOR     = "=";
  public static final String IN_OPERATOR     = "IN";
  public static final String IS_OPERATOR = "IS";
  public static final String LIKE_OPERATOR      = "like";
  public static final String LIKE_OPERATOR_START      = "likeS";
  public static final String LIKE_OPERATOR_END      = "likeE";
  public static final String LIKE_OPERATOR_QM      = "likeQM";
  public static final String SMALLER_OPERATOR   = "<";
  public static final String GREATER_OPERATOR   = ">";
  public static final String SMALLER_EQUAL_OPERATOR   = "<=";
  public static final String GREATER_EQUAL_OPERATOR   = ">=";
  public static final String UNEQUALS_OPERATOR  = "!=";

  /**
   * Cleared by setNotUpper; when false the column is never wrapped in UPPER().
   */
  private boolean useUpper = true;
  private boolean isInnerSQL = false;

  private boolean isLikeFilterValue = false;
  /**
   * Created by escapeValue for non-IN string values; its isEscapeDone flag decides whether an
   * escape char follows the value.
   */
  private EscapeStringHolder escapeStringHolder = null;
  private int field = -1;                   // DTOField-Value
  private String operator = EQUAL_OPERATOR; // log. Operator, z.B. =,>,<,like
  private Object value = null;              // DTOField Wert
  private DTOBaseHandle handle = null;

  private static Category sysLog = Category.getInstance("spirit.dtos.db.filter.FilterValue");

  public FilterValue(int field, String operator, Object value){
     _init(field, operator, value, false, null);
  }

  public FilterValue(int field, String operator, Object value, boolean isInnerSQL){
    _init(field, operator, value, isInnerSQL, null);
  }

  public FilterValue(int field, String operator, Object value, DTOBaseHandle handle){
     _init(field, operator, value, false, handle);
  }

  public FilterValue(int field, String operator, Object value, boolean isInnerSQL, DTOBaseHandle handle){
     _init(field, operator, value, isInnerSQL, handle);
  }

  public boolean isInnerSelect() {
    return isInnerSQL;
  }

  private void _init(int field, String operator, Object value, boolean isInnerSQL, DTOBaseHandle handle) {
    this.isInnerSQL = isInnerSQL;
    setField(field);
    this.handle = handle;
    setOperator(operator);
    setValue(value);

    // Only strings are inspected; the checks use the trimmed text, which is stored only when an
    // operator rewrite happens.
    if (value instanceof String) {
      String val = ((String) value).trim();
      // check for '?' containing value
      if (val.indexOf("?") != -1) {
        // A '?' anywhere gives likeQM with each '?' replaced by the Q-#-M marker; the star checks
        // below still run on the marked text and may replace the operator. Example: 'a?c*' ends as
        // likeE with value aQ-#-Mc.
        this.operator = LIKE_OPERATOR_QM;
        val = val.replaceAll("\\?", "Q-#-M");
        this.value = val;
      }
      // A lone '*' meets both tests and becomes like with an empty value. Examples: '*abc*' gives
      // like/abc, '*abc' gives likeS/abc, 'abc*' gives likeE/abc.
      if (val.startsWith("*") && val.endsWith("*")) {
        this.operator = LIKE_OPERATOR;
        if (val.length() == 1)
          this.value = "";
        else
          this.value = val.substring(1, val.length() - 1);
      } else if (val.startsWith("*")) {
        this.operator = LIKE_OPERATOR_START;
        if (val.length() == 1)
          this.value = "";
        else
          this.value = val.substring(1, val.length());
      } else if (val.endsWith("*")) {
        this.operator = LIKE_OPERATOR_END;
        if (val.length() == 1)
          this.value = "";
        else
          this.value = val.substring(0, val.length() - 1);
      }
    }
    // Evaluated with the operator chosen above, so the flag stays true after addStringWildCards
    // turns every like variant into plain like.
    setIsLikeValue();
  }

  /**
   * Escapes special characters of a String value with the settings of the group's data source
   * and adds the like wildcards.
   */
  public void escapeValue(FilterGroup fg) {
    // IN values and non-strings skip escaping; addStringWildCards then changes only strings with a
    // like operator.
    if (!getOperator().equals(IN_OPERATOR) && (getValue() instanceof String)) {      
      escapeStringHolder = new EscapeStringHolder((String)getValue(), (String)getValue());   
      // escapeShitChars runs before the '%' wildcards are added, so the wildcards do not pass
      // through it; escapeQMarkAndQ runs last, on the wildcard text.
      ConfigProps.specialize(fg.getDsCfg()).escapeShitChars(escapeStringHolder, isLikeFilterValue());
      setValue(escapeStringHolder.getEscapedValue());
      addStringWildCards();
      setValue(ConfigProps.specialize(fg.getDsCfg()).escapeQMarkAndQ((String)getValue()));
      escapeStringHolder.setEscapedValue((String)getValue());
      if (!fg.isFilterValueEscaped())
        fg.setFilterValueEscaped(escapeStringHolder.isEscapeDone());
    }
    else
      addStringWildCards();
  }

  private void setIsLikeValue() {
    if (value instanceof String) {
      if (operator.equalsIgnoreCase(LIKE_OPERATOR_START))
        isLikeFilterValue = true;
      else if (operator.equalsIgnoreCase(LIKE_OPERATOR_END))
        isLikeFilterValue = true;
      else if (operator.equalsIgnoreCase(LIKE_OPERATOR)) {
        isLikeFilterValue = true;
      }
      else if (operator.equalsIgnoreCase(LIKE_OPERATOR_QM))
        isLikeFilterValue = true;
    }
  }

  /**
   * Each like variant becomes plain like with '%' where the star was: likeS abc gives %abc, likeE
   * abc gives abc%, like abc gives %abc%; likeQM keeps its text and markers.
   */
  private void addStringWildCards() {
    if (value instanceof String) {
      String val = (String)value;
      if (operator.equalsIgnoreCase(LIKE_OPERATOR_QM)) {
        operator = LIKE_OPERATOR;
      }
      else if (operator.equalsIgnoreCase(LIKE_OPERATOR_START)) {
        val = "%" + val;
        operator = LIKE_OPERATOR;
      } else if (operator.equalsIgnoreCase(LIKE_OPERATOR_END)) {
        val = val + "%";
        operator = LIKE_OPERATOR;
      } else if (operator.equalsIgnoreCase(LIKE_OPERATOR)) {
        val = "%" + val + "%";
        operator = LIKE_OPERATOR;
      }
      value = val;
    }
  }

  // DICOM tags whose values are compared without UPPER()
  private int[] NoUpperDcmTags = {2097165, 2097166, 524312, 524310};

  /**
   * True only when the field maps to exactly one DICOM tag and that tag is listed in
   * NoUpperDcmTags.
   */
  private boolean _isDcmID(DTOFieldDef def) {
    Vector dtodcm = def.getDcmTags();
    // only fields mapped to a single tag
    if (dtodcm != null && dtodcm.size() == 1) {
      DtoDcmTag dtodcmtag = (DtoDcmTag)dtodcm.elementAt(0);
      int tag = dtodcmtag.getDcmTag();
      for (int i = 0; i < NoUpperDcmTags.length; i++) {
        if (NoUpperDcmTags[i] == tag)
           return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Any hit disables UPPER(), checked in order: the setNotUpper flag, a primary or foreign key
   * field, a non-string value, a listed DICOM tag; only then does the DTO group's config decide by
   * the column's db type.
   */
  private boolean _useUpper(DTOBaseHandle DTOHandler) {
    if (!useUpper)
      return false;
    DTOFieldDef def = DTOHandler.getFieldDef(field);
    if (def.isPrimary() || def.isForeign())
      return false;
    if (!(value instanceof String))
      return false;
    if (_isDcmID(def))
      return false;
    return ConfigProps.specialize(DTOHandler.getDtoGroupIndex()).useUpper(def.getDbtype());
  }

  /**
   * When UPPER() applies, the stored value is upper-cased in place to match the column. The name
   * returned is UPPER(table.col) or UPPER(col), otherwise table.col or col, where table is the
   * virtual table of the handler in use.
   */
  public String getColumnDBName(DTOBaseHandle DTOHandler){
    if (getHandle() != null)
      DTOHandler = getHandle();
    DTOFieldDef def = DTOHandler.getFieldDef(field);
    String colname;

    if (_useUpper(DTOHandler)) {
      // check for the German sharp s, which must not be upper-cased
      String scharfesSS = "\u00df";
      // scharfesSS is replaced by the string decoded from the two bytes; on failure the literal
      // set above is kept.
      try {
        scharfesSS = new String(new byte[] {(byte)0xC3,(byte)0x9F},"UTF-8");
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      String v = (String)value;
      if(ConfigProps.isDumpFilterValuesAsByte() && sysLog.isDebugEnabled()) {
        showBytesOfString(scharfesSS,"UTF-8","DoUpper UTF-8 scharfesSS");
        showBytesOfString(v,Charset.defaultCharset().toString(),"DoUpper value defCharSet("+Charset.defaultCharset()+")");
      }
      try {
        v = new String(v.getBytes("UTF-8"),"UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();        
      }
      
      if(ConfigProps.isDumpFilterValuesAsByte() && sysLog.isDebugEnabled()) {
        showBytesOfString(v,"UTF-8","DoUpper converted UTF-8 value");
        sysLog.debug("DoUpper filterValue indexOf(scharfesSS) : " + v.indexOf(scharfesSS));
      }
      // The marker is all upper case, so toUpperCase leaves it intact and the restore finds it.
      // Example: with S for scharfesSS and M for the marker, xSy becomes xMy, then XMY, then XSY.
      if (v.indexOf(scharfesSS) != -1) {
        String schafesSSMarker = "-MY_SCHARFES_SS-";
        sysLog.debug("DoUpper FOUND scharfes-SS orgStr -> :" + v);
        // If the value already holds the marker text, restoring would also hit that text, so a
        // plain toUpperCase is done instead.
        if (v.indexOf(schafesSSMarker) == -1) {
          // use schafesSSMarker as marker for the sharp s in value
          v = v.replaceAll(scharfesSS, schafesSSMarker);
          // toUpper on marker and rest of value
          v = v.toUpperCase();
          sysLog.debug("DoUpper FOUND scharfes-SS rplcStr -> :" + v);
          // put the sharp s back in place of the marker
          value = v.replaceAll(schafesSSMarker, scharfesSS);
        } else {
          // marker already in value so make 'normal' toUpper
          sysLog.error("DoUpper FOUND scharfes-SS in value but found also schafesSSMarker '" + schafesSSMarker + "' make normal toUpper");
          value = ((String)value).toUpperCase();
        }
        sysLog.debug("DoUpper FOUND scharfes-SS newUpperStr -> :" + value);
      } else
        value = ((String)value).toUpperCase();
      if (DTOHandler.getVirtDbtable() != null)
        colname = "UPPER(" + DTOHandler.getVirtDbtable() + "." + def.getDbname() + ")";
      else
        colname = "UPPER(" + def.getDbname() + ")";
    } else {
      if(ConfigProps.isDumpFilterValuesAsByte() && sysLog.isDebugEnabled() && (value instanceof String))
        showBytesOfString((String)value,Charset.defaultCharset().toString(),"NO-Upper defCharSet(" + Charset.defaultCharset() + ") value");

      colname = def.getDbname();
      if (DTOHandler.getVirtDbtable() != null)
        return DTOHandler.getVirtDbtable() + "." + colname;
    }
    return colname;  
  }

  /**
   * Debug aid printing the string, then one stdout line per byte of each char encoded in charSet;
   * an unknown charset prints a stack trace for that char and moves on.
   */
  private void showBytesOfString(String ss, String charSet, String infoStr)  {
    System.out.println("### showBytesOfFilterValueString #### charSet :" + charSet+", infoStr :" + infoStr + ", string :" + ss);
    char[] chars    = ss.toCharArray();
    for (int i = 0;i < chars.length;i++) {
      byte[] bytes    = new byte[0];
      try {
        bytes    = Character.toString(chars[i]).getBytes(charSet);
        int len  = bytes.length;
        for (int j = 0;j < len;j++) {
          System.out.println("---> char '"+chars[i]+"', byte '"+j+"' bValue '"+bytes[j]+"'");
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Uses the field's name instead of its db name and never adds UPPER(); with a virtual table set,
   * the handler's name is the prefix.
   */
  public String getPrintableColumnDBName(DTOBaseHandle DTOHandler){
    String colname  = DTOHandler.getFieldDef(field).getName();
    if (DTOHandler.getVirtDbtable() != null)
      return DTOHandler.getName() + "." + colname;
    

    return colname;
  }

  /**
   * Returns whether a parameter was bound, so FilterGroup can reuse the index when it was not.
   */
  public boolean setValueToStmt(DTOBaseHandle DTOHandler, DtoStatement stmt, int valueCnt) throws SQLException {
    // IN, IS and inner select values are written into the SQL itself and have no parameter
    if ((getOperator().equals(IN_OPERATOR)) || (getOperator().equals(IS_OPERATOR)) || isInnerSelect()) {
      return false;
    }


    DTOFieldDef def = DTOHandler.getFieldDef(field);
    // Null is bound with Types.NULL. Dates are bound as TIME or TIMESTAMP by the column's db type,
    // a DATE column also getting a Timestamp. Strings also pass whether escaping was done and
    // whether this is a like value.
    if (value == null)
      stmt.setNull(valueCnt, Types.NULL);
    else if (value instanceof java.util.Date) {
      String coldef = def.getDbtype();
      if (coldef.equalsIgnoreCase("TIME")) {
        stmt.setTime(valueCnt, new Time(((java.util.Date)value).getTime()));
      } else if (coldef.equalsIgnoreCase("DATE") || coldef.equalsIgnoreCase("TIMESTAMP")) {
      	java.sql.Timestamp sqld = new java.sql.Timestamp(((java.util.Date)value).getTime());
      	stmt.setTimestamp(valueCnt, sqld);
      }
    } else if (value instanceof String)
      stmt.setString(valueCnt, (String)value, getEscapeStringHolder() != null && getEscapeStringHolder().isEscapeDone(), isLikeFilterValue());
    else if (value instanceof Integer)
      stmt.setInt(valueCnt, ((Integer)value).intValue());
    else if (value instanceof Long)
      stmt.setLong(valueCnt, ((Long)value).longValue());
    else if (value instanceof Double)
      stmt.setDouble(valueCnt, ((Double)value).doubleValue());
    else if (value instanceof Boolean)
      stmt.setBoolean(valueCnt, ((Boolean)value).booleanValue());
    else
      stmt.setObject(valueCnt, value);
    return true;
  }
  
  /**
   * Renders the value as literal text for inner selects, choosing the form by type as
   * setValueToStmt does: null gives ' null ', Integer 42 gives 42, Boolean true gives 1. Any other
   * type, and a Date whose column type is none of TIME, DATE or TIMESTAMP, falls through to
   * value+"".
   */
  public String getValueForInnerSql(DTOBaseHandle DTOHandler){
    DTOFieldDef def = DTOHandler.getFieldDef(field);
    
    if (value == null)
      return getNull();        
    else if (value instanceof java.util.Date) {
      String coldef = def.getDbtype();
      if (coldef.equalsIgnoreCase("TIME")) {
        return getTime(new Time(((java.util.Date)value).getTime()));
      } else if (coldef.equalsIgnoreCase("DATE") || coldef.equalsIgnoreCase("TIMESTAMP")) {
				return getTimestamp(new Timestamp(((java.util.Date)value).getTime()));
      }
    } else if (value instanceof String)
      return getString(DTOHandler.getDtoGroupIndex(), (String)value, getEscapeStringHolder() != null && getEscapeStringHolder().isEscapeDone(), isLikeFilterValue());
    else if (value instanceof Integer)
      return getInt(((Integer)value));
    else if (value instanceof Long)
      return getLong(((Long)value));
    else if (value instanceof Double)
      return getDouble(((Double)value));
    else if (value instanceof Boolean)
      return getBoolean(((Boolean)value));
    
    return value+"";
  }

	
 private  SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");
 private SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * getTime and getTimestamp wrap the formatted text in the JDBC escape forms {t '...'} and {ts
	 * '...'}.
	 */
	public  String getTime(Time o) {
		String s = time_format.format(o);
		return "{t '"+s+"'}";
	}
	
	public  String getTimestamp(Timestamp o) {
		String s = timestamp_format.format(o);
		return "{ts '"+s+"'}";
  }
	 
	public  String getBoolean(Boolean b) {
		 return b.booleanValue()?"1":"0";
	 }

	public  String getInt(Integer o) {
		return ""+ o.intValue();
	}
  
	public  String getLong(Long l) {
		return ""+ l.longValue();
	}
  
  public  String getDouble(Double o) {
		return ""+o.doubleValue();
	}
	 
	/**
	 * Example: the text a'b\c comes back as 'a''b\\c' plus a space, then the escape char when
	 * isEscaped.
	 */
	public  String getString(int dtoGr, String o, boolean isEscaped, boolean isLike) {
    String escStr = "";
    if (isEscaped)
      escStr = ConfigProps.specialize(dtoGr).getEscapeChar(isLike);
    // backslashes and quotes doubled, as DtoStatement writes a plain statement's value
    return "'"+o.replace("\\", "\\\\").replace("'", "''")+"' " + escStr;
	}
	
  public  String getNull() {
    return " null ";
  }
  
  public int getField() {
    return field;
  }
  public void setField(int field) {
    this.field = field;
  }
  public String getOperator() {
    return operator;
  }
  public void setOperator(String operator) {
    this.operator = operator;
  }
  public Object getValue() {
    return value;
  }
  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * Always returns true; it takes effect only if called before createSQL, since _useUpper reads
   * the flag there.
   */
  public boolean setNotUpper() {useUpper = false; return true;}

  public boolean isLikeFilterValue() {
    return isLikeFilterValue;
  }

  public EscapeStringHolder getEscapeStringHolder() {
    return escapeStringHolder;
  }

  public void setEscapeStringHolder(EscapeStringHolder escapeStringHolder) {
    this.escapeStringHolder = escapeStringHolder;
  }

  public DTOBaseHandle getHandle() {
    return handle;
  }

  public void setHandle(DTOBaseHandle handle) {
    this.handle = handle;
  }
}
