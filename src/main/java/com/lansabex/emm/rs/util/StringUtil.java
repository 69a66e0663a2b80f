package com.lansabex.emm.rs.util;

import com.lansabex.emm.rs.common.ERSCommon;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class StringUtil {
	public static final String logTag = "ERS_" + StringUtil.class.getSimpleName();
	
	public static final String UnknownKey = "UnknownKey";

	@SuppressWarnings("deprecation")
	public static String dateToString(Date date, String timeZoneId, String format) {
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		fmt.setTimeZone(timeZone);
		return fmt.format(date);
	}

	public static String keyValuesToString(LinkedHashMap<String,String> keyValues, String separate, boolean keyAlign) {
		String ret = "";
		if (keyValues != null && keyValues.size() != 0) {
			String format = "%s%s%s\n";
			if (keyAlign) {
				int keyLen = 0;
				for (String key : keyValues.keySet()) {
					keyLen = Math.max(keyLen, key.length());
				}
				format = "%-" + keyLen + "s%s%s\n";
			}
			for (Map.Entry<String,String> entry : keyValues.entrySet()) {
				ret += String.format(format, entry.getKey(), separate, entry.getValue());
			}
		}
		return ret;
	}

	public static <T> String listToString(Collection<T> list, String divider) {
		if (list != null && list.size() != 0) {
			Iterator<T> it = list.iterator(); // one( and only one)
			StringBuilder builder = new StringBuilder();
			while (true) {
				T elem = it.next();
				builder.append(elem.toString());
				if (!it.hasNext()) {
					break;
				}
				builder.append(divider);
			}
			return builder.toString();
		}
		return null;
	}

	public static String numberFormat(long origin, String format) {
		DecimalFormat df = new DecimalFormat(format);
		return df.format(origin);
	}

	public static Boolean parseBoolean(String param) {
		Boolean bRet = null;
		try {
			bRet = Boolean.parseBoolean(param);
		} catch(Exception e) {
		}
		return bRet;
	}

	public static Boolean parseBoolean(String param, Boolean bDefault) {
		Boolean bRet = bDefault;
		try {
			if (param != null && param.length() > 0) {
				bRet = Boolean.parseBoolean(param);
			}
		} catch (Exception e) {
			ERSCommon.Loge(logTag, e.getMessage(), e);
		}
		return bRet;
	}

	public static boolean parseBoolean(String param, boolean bDefault) {
		return parseBoolean(param, (Boolean)bDefault);
	}
	
	public static <E extends Enum<E>> E parseEnum(Class<E> classEnum, String param, E defaultValue) {
		E eRet = defaultValue;
		try {
			if (classEnum != null && param != null && param.length() > 0) {
				eRet = Enum.valueOf(classEnum, param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eRet;
	}
	
	public static int parseHex(String param, int iDefault) {
		return parseHex(param, (Integer)iDefault);
	}
	
	public static Integer parseHex(String param, Integer iDefault) {
        Integer iRet = iDefault;
        try {
            if (param != null && param.length() > 0) {
                iRet = Integer.parseInt(param, 16);
            }
        } catch (Exception e) {
            ERSCommon.Loge(logTag, e.getMessage(), e);
        }
        return iRet;
	}

	public static int parseInt(String param, int iDefault) {
		return parseInt(param, (Integer)iDefault);
	}

	public static Integer parseInt(String param) {
		Integer iRet = null;
		try {
			iRet = Integer.parseInt(param);
		} catch(Exception e) {
		}
		return iRet;
	}

	public static Integer parseInt(String param, Integer iDefault) {
        Integer iRet = iDefault;
        try {
            if (param != null && param.length() > 0) {
                iRet = Integer.parseInt(param);
            }
        } catch (Exception e) {
            ERSCommon.Loge(logTag, e.getMessage(), e);
        }
        return iRet;
	}

	public static HashMap<String,String> parseKeyValues(String content) {
		return parseKeyValues(content, "\n");
	}
	
	public static HashMap<String,String> parseKeyValues(String content, String lineBreak) {
		HashMap<String,String> keyValues = new HashMap<String,String>();
		parseKeyValues(content, lineBreak, keyValues);
		return keyValues;
	}
	
	public static void parseKeyValues(String content, String lineBreak, HashMap<String,String> keyValues) {
		try {
			if (content != null && content.length() != 0) {
				ERSCommon.Logd(logTag, "Original Key-Value Information : " + content);
				String[] lines = content.split(lineBreak);
				int iUnknown = 0;
				for (int iLine = 0; iLine < lines.length; iLine++) {
					String line = lines[iLine].trim();
					if (line.startsWith("#") || line.length() == 0)
						continue;
					
					String[] tokens = line.split("=", 2);
					if (tokens.length == 2) {
						String key =   tokens[0].trim();
						String value = tokens[1].trim();
						if (value.equalsIgnoreCase("[[[")) {
							value = "";
							for (iLine++; iLine < lines.length ; iLine++) {
								if (lines[iLine].contentEquals("]]]"))
									break;
								value += lines[iLine];
							}
						}
						keyValues.put(key, value);
					}
					else {
						iUnknown++;
						keyValues.put(UnknownKey+iUnknown, line);
						ERSCommon.Logw(logTag, "parseKeyValues : "+UnknownKey+iUnknown+"="+line);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void parseKeyValues(String content, HashMap<String,String> keyValues) {
		parseKeyValues(content, "\n", keyValues);
	}
	
	public static long parseLong(String param, long lDefault) {
		return parseLong(param, (Long)lDefault);
	}
	
	public static Long parseLong(String param) {
		Long lRet = null;
		try {
			lRet = Long.parseLong(param);
		} catch(Exception e) {
		}
		return lRet;
	}

	public static Long parseLong(String param, Long lDefault) {
        Long lRet = lDefault;
        try {
            if (param != null && param.length() > 0) {
                lRet = Long.parseLong(param);
            }
        } catch (Exception e) {
            ERSCommon.Loge(logTag, e.getMessage(), e);
        }
        return lRet;
	}
	
	public static ArrayList<String> split(String content, String regex, boolean skipEmpty, boolean doTrim) {
		ArrayList<String> list = new ArrayList<String>();
		String[] items = content.split(regex);
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (doTrim)
				item = item.trim();
			if (skipEmpty && item.length() == 0)
				continue;
			list.add(item);
		}
		return list;
	}

	@SuppressWarnings("deprecation")
	public static Date stringToDate(String origin, String format, Locale locale) {
		try {
			SimpleDateFormat dtFormat = new SimpleDateFormat(format, locale);
			return dtFormat.parse(origin);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String timeToString(long spanTime) {
		String strRet = "";
		long hour = spanTime / (1000 * 60 * 60);
		if (hour > 0) {
			strRet += hour + (hour > 1 ? " hours" : " hour");
			spanTime = spanTime % (1000 * 60 * 60);
		}
		
		long minute = spanTime / (1000 * 60);
		if (minute > 0) {
			if (strRet.length() > 0)
				strRet += " ";
			strRet += minute + (minute > 1 ? " minutes" : " minute");
			spanTime = spanTime % (1000 * 60);
		}
		
		long second = spanTime / 1000;
		if (second > 0) {
			if (strRet.length() > 0)
				strRet += " "; 
			strRet += second + (second > 1 ? " seconds" : " second");
			spanTime = spanTime % 1000;
		}

		if (spanTime > 0) {
			if (strRet.length() > 0)
				strRet += " "; 
			strRet += spanTime + (spanTime > 1 ? " milliseconds" : " millisecond");
		}
		
		return strRet;	
	}
	
	public static String timeToString(long timestamp, String format) {
		return dateToString(new Date(timestamp), "UTC", format);
	}
	
	public static String toString(Object obj) {
		return toString(obj, null);
	}

	public static String toString(Object obj, String def) {
		return obj != null ? obj.toString() : def;
	}
}
