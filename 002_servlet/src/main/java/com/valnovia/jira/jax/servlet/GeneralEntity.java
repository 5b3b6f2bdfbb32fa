/*
 * Wraps Active Objects access for one entity class so callers can create, look up, filter, page
 * and delete rows. The constructor binds the class and the ActiveObjects service, and the query
 * methods read both through getters. Most of them return null rather than throwing when the
 * service is gone after dispose or when a query fails. Filtered reads build a parameterised WHERE
 * clause from a field-to-value map, usually filled through the nested Condition. While doing so,
 * add or append convert each bound value using the type that getFieldTypeById reports.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.db.manager.DBDataTypes;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.java.ao.Entity;
import net.java.ao.Query;

public class GeneralEntity<E extends Entity> {
	/**
	 * Chooses how add and append pick a value's type: true asks DBDataTypes, passing the field
	 * type from getFieldTypeById, and false parses the value's text. The shown code never
	 * reassigns it.
	 */
	private boolean newDatabaseManagement = true;
	
	/**
	 * Operation codes for getEntitiesArrayWithConditions, producing 'field = ?', 'field LIKE ?' or
	 * 'field IN (?, ...)'; any other code runs no query and returns null.
	 */
	public static final int OP_EQUAL = 1;
	public static final int OP_CONTAIN = 2;
	public static final int OP_IN = 3;
	
	private ActiveObjects activeObjects = null;
	private Class<E> entityClass = null;
	
	public GeneralEntity(Class<E> entityClass, ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
		this.entityClass = entityClass;
	}
	
	public void dispose() {
		activeObjects = null;
		entityClass = null;
	}
	
	public ActiveObjects getActiveObjects() {
		return activeObjects;
	}
	
	public E newEntity() {
		return getActiveObjects() != null? getActiveObjects().create(getEntityClass()) : null;
	}
	
	public void deleteFromDatabase(E entity) {
		if (getActiveObjects() != null && entity != null) {
			getActiveObjects().delete(entity);
			entity = null;
		}
	}
	
	/**
	 * Deletes only the first row that findEntityByCondition returns; with no match the entity is
	 * null and nothing is deleted.
	 */
	public void deleteFromDatabase(String dbFieldName, Object fieldValue) {
		try {
			E entity = findEntityByCondition(dbFieldName, fieldValue);
			deleteFromDatabase(entity);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	public E findEntityByCondition(String dbFieldName, Object fieldValue) {
		E entity = null;
		try {
			if (getActiveObjects() != null) {
				// The field name goes into the SQL text while the value is bound; of several
				// matches only element 0 is kept, in the order the database returns them.
				E[] entitiesArray = getActiveObjects().find(getEntityClass(), Query.select().where(dbFieldName + " = ?", fieldValue));
				if (entitiesArray != null && entitiesArray.length > 0) {
					entity = entitiesArray[0];
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return entity;
	}
	
	protected E[] getEntitiesArrayWithConditions(int operation, Condition condition, String order) {
		return getEntitiesArrayWithConditions(operation, condition.getConditionsMap(), order);
	}
	
	/**
	 * Writes one clause per map entry, joined with AND, and fills whereList in the same order as
	 * the ? placeholders. Example, OP_IN with {STATUS: "'a','b'"}: the clause is 'STATUS IN (?, ?)
	 * ' with a and b bound. HashMap iteration decides clause order. Errors are logged and give
	 * null, except those whose class name contains ServiceProxyDestroyedException, which are
	 * dropped without logging.
	 */
	protected E[] getEntitiesArrayWithConditions(int operation, HashMap<String, Object> fieldNameValueMap, String order) {
		E[] entitiesArray = null;
		try {
			if (fieldNameValueMap != null) {
				StringBuilder clauseBuilder = new StringBuilder();
				List<Object> whereList = new ArrayList<>();
				Iterator<String> keysIterator = fieldNameValueMap.keySet().iterator();
				String fieldName = null,value = null;
				int i = 0;
				while(keysIterator.hasNext()) {
					fieldName = keysIterator.next();
					// Every value is turned into text here, so add and append receive a String and
					// must restore numbers from the field type or the text; an entry whose text is
					// empty is skipped.
					value =  fieldNameValueMap.get(fieldName) + "";
					if (value != null && !value.isEmpty()) {
						// i counts written clauses only, so a skipped entry never leaves a stray
						// AND.
						if (i > 0) {
							clauseBuilder.append(" AND ");
						}
						clauseBuilder.append(fieldName);
						switch (operation) {
						case OP_EQUAL:
							clauseBuilder.append(" = ? ");
							add(whereList, fieldName, value);
							break;
							
						case OP_CONTAIN:
							// the pattern is bound as a parameter instead of being written into the SQL
							clauseBuilder.append(" LIKE ? ");
							// Percent signs on both sides make a substring match: value ab binds
							// '%ab%'.
							StringBuilder likeValue = new StringBuilder("%");
							append(likeValue, fieldName, value);
							likeValue.append("%");
							whereList.add(likeValue.toString());
							break;
						
						case OP_IN:
							clauseBuilder.append(" IN (");
							// Each comma-separated piece becomes its own placeholder, trimmed and
							// unquoted by inValue before conversion.
							String[] inValues = value.split(",");
							for (int j = 0; j < inValues.length; j++) {
								if (j > 0) {
									clauseBuilder.append(", ");
								}
								clauseBuilder.append("?");
								add(whereList, fieldName, inValue(inValues[j]));
							}
							clauseBuilder.append(") ");
							break;
							
						default:
							break;
						}
						i++;
     				}
				}
				if (operation == OP_EQUAL) {
					Query query = Query.select().where(clauseBuilder.toString(), whereList.toArray());
					if (order != null && !order.isEmpty()) {
						query = query.order(order);
					}
					entitiesArray = getActiveObjects().find(getEntityClass(), query);
				
				} else if (operation == OP_CONTAIN || operation == OP_IN) {
					
					String whereClause = clauseBuilder.toString();
					
					// With no usable condition these two operations select every row.
					Query query = whereClause.isEmpty() ? Query.select() : Query.select().where(whereClause, whereList.toArray());
					if (order != null && !order.isEmpty()) {
						query = query.order(order);
					}
					entitiesArray = getActiveObjects().find(getEntityClass(), query);
				}
			}
		} catch (Exception e) {
			if(!e.getClass().getSimpleName().contains("ServiceProxyDestroyedException")){
				ISLogger.getLogger().writeExceptionLog(e);
			}
		}
		return entitiesArray;
	}
	
	/**
	 * Trims one IN item and, when single quotes wrap it, removes them and turns doubled quotes
	 * into one: " 'it''s' " becomes it's, while 7 stays 7. The length check stops a lone quote
	 * from counting as both ends.
	 */
	private static String inValue(String value) {
		String inValue = value.trim();
		if (inValue.length() >= 2 && inValue.startsWith("'") && inValue.endsWith("'")) {
			inValue = inValue.substring(1, inValue.length() - 1).replace("''", "'");
		}
		return inValue;
	}
	
	/**
	 * Appends the value converted to the first type that matches. With newDatabaseManagement set
	 * the order is Integer, Double, Float, Long, then String; otherwise it is Integer, Long,
	 * Float, Double, parsed from the text. On a conversion error the exception is logged and
	 * nothing is appended, leaving the pattern '%%'.
	 */
	private void append(StringBuilder builder, String fieldName, Object value) {
		try {
			if (!newDatabaseManagement) {
				if (value instanceof Integer || Utilities.isInteger(value + "")) {
					builder.append(Integer.valueOf(value + ""));
				} else if (value instanceof Long || Utilities.isLong(value + "")) {
					builder.append(Long.valueOf(value + ""));
				} else if (value instanceof Float || Utilities.isFloat(value + "")) {
					builder.append(Float.valueOf(value + ""));
				} else if (value instanceof Double || Utilities.isDouble(value + "")) {
					builder.append(Double.valueOf(value + ""));
				} else if (value instanceof String) {
					builder.append(String.valueOf(value));
				} else {
					builder.append(value);
				}
			} else {
				Class<?> fieldType = getFieldTypeById(fieldName);
				DBDataTypes dbDataTypes = new DBDataTypes();
				if (dbDataTypes.isInteger(fieldType, fieldName, value)) {
					builder.append(Integer.valueOf(value + ""));
				} else if (dbDataTypes.isDouble(fieldType, fieldName, value)) {
					builder.append(Double.valueOf(value + ""));
				} else if (dbDataTypes.isFloat(fieldType, fieldName, value)) {
					builder.append(Float.valueOf(value + ""));
				} else if (dbDataTypes.isLong(fieldType, fieldName, value)) {
					builder.append(Long.valueOf(value + ""));
				} else if (dbDataTypes.isString(fieldType, fieldName, value)) {
					builder.append(String.valueOf(value));
				} else {
					builder.append(value);
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}
	
	/**
	 * Same type choice as append, but the converted value goes into whereList; on a conversion
	 * error it is logged and nothing is added.
	 */
	private void add(List<Object> whereList, String fieldName, Object value) {
		try {
			if (!newDatabaseManagement) {
				if (value instanceof Integer || Utilities.isInteger(value + "")) {
					whereList.add(Integer.valueOf(value + ""));
				} else if (value instanceof Long || Utilities.isLong(value + "")) {
					whereList.add(Long.valueOf(value + ""));
				} else if (value instanceof Float || Utilities.isFloat(value + "")) {
					whereList.add(Float.valueOf(value + ""));
				} else if (value instanceof Double || Utilities.isDouble(value + "")) {
					whereList.add(Double.valueOf(value + ""));
				} else if (value instanceof String) {
					whereList.add(String.valueOf(value));
				} else {
					whereList.add(value);
				}
			} else {
				Class<?> fieldType = getFieldTypeById(fieldName);
				DBDataTypes dbDataTypes = new DBDataTypes();
				if (dbDataTypes.isInteger(fieldType, fieldName, value)) {
					whereList.add(Integer.valueOf(value + ""));
				} else if (dbDataTypes.isDouble(fieldType, fieldName, value)) {
					whereList.add(Double.valueOf(value + ""));
				} else if (dbDataTypes.isFloat(fieldType, fieldName, value)) {
					whereList.add(Float.valueOf(value + ""));
				} else if (dbDataTypes.isLong(fieldType, fieldName, value)) {
					whereList.add(Long.valueOf(value + ""));
				} else if (dbDataTypes.isString(fieldType, fieldName, value)) {
					whereList.add(String.valueOf(value));
				} else {
					whereList.add(value);
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	public E[] runCustomQuery(String customQuery) {
		return getActiveObjects().find(getEntityClass(), Query.select(customQuery));
	}
	
	/**
	 * Returns one page: limit 20 and offset 40 give rows 41 to 60 in orderBy order. Returns null
	 * when ActiveObjects is gone.
	 */
	protected E[] getEntitiesArrayWithLimitAndOffset(int limit, int offset, String orderBy) {
		Query query = Query.select().limit(limit).offset(offset);
		if (orderBy != null) {
			query = query.order(orderBy);
		}
		return getActiveObjects() != null? getActiveObjects().find(getEntityClass(), query) : null;
	}
	
	protected E[] getEntitiesArray() {
		return getEntitiesArray(null);
	}
	
	/**
	 * Orders only when Utilities.isStringValid accepts order; errors are logged and give null.
	 */
	protected E[] getEntitiesArray(String order) {
		E[] array = null;
		try {
			ActiveObjects activeObjects = getActiveObjects();
			if (activeObjects != null) {
				Query query = Query.select();
				if (Utilities.isStringValid(order)) {
					query = query.order(order);
				}
				array = activeObjects.find(getEntityClass(), query);
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return array;
	}
	private Class<E> getEntityClass() {
		return entityClass;
	}
	
	/**
	 * Holds field-to-value pairs for getEntitiesArrayWithConditions; adding the same key twice
	 * keeps only the last value.
	 */
	public static class Condition {
		private HashMap<String, Object> fieldNameValueMap = null;
		public Condition() {
			fieldNameValueMap = new HashMap<>();
		}
		
		/**
		 * Afterwards the map is null, so getConditionsMap returns null and
		 * getEntitiesArrayWithConditions then returns null without querying.
		 */
		public void dispose() {
			if (fieldNameValueMap != null) {
				fieldNameValueMap.clear();
				fieldNameValueMap = null;
			}
		}
		
		public void addCondition(String key, Object value) {
			fieldNameValueMap.put(key, value);
		}
		
		public HashMap<String, Object> getConditionsMap() {
			return fieldNameValueMap;
		}
	}
	
	/**
	 * Gives add and append the column type they pass to DBDataTypes; this base version returns
	 * null for every field.
	 */
	protected Class<?> getFieldTypeById(String fieldId) {
		return null;
	}
}
