/*
 * Builds MyBatis SQL strings for generic insert, update, partial-update and select statements.
 * Table and column names come from Java class and field names, converted to snake_case by
 * mysqlFormat. Insert and update reflect over the entity's fields and bind values from it through
 * #{field} placeholders. The map-based builders read fixed keys such as ENTITY, WHERE and RB and
 * bind values from that same map. Map keys that become columns pass through propertyName first,
 * and enum updates and non-column expression operands are inlined through sqlLiteral.
 */
package net.misara.common.repository.provider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.misara.common.exception.BadRequestException;
import net.misara.common.model.BinaryBooleanExpression;
import net.misara.common.model.EntityBase;
import net.misara.common.model.VarName;

import org.apache.ibatis.jdbc.SQL;
import org.apache.ibatis.session.RowBounds;

public class CRUDProvider {

    //Object名变下划线
    private String mysqlFormat(String string) {
        // Puts an underscore before each capital and lowercases the result: "payAmount" becomes
        // "pay_amount" and "dTransactionOrder" becomes "d_transaction_order". A name that starts
        // with a capital gains a leading underscore, so "Id" becomes "_id".
        return string.replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    //转义为SQL字符串字面量
    private String sqlLiteral(Object value) {
        // Doubles backslashes before quotes and wraps the text in quotes, so O'Brien becomes
        // 'O''Brien'. A null value becomes the quoted text 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    //属性名只允许字母、数字、下划线和$
    private String propertyName(String name) {
        // Letters are any characters Character.isLetterOrDigit accepts, so "amount$2" passes.
        // Names such as "a.b", "a b" or "x;--" throw before they reach the SQL text.
        if (name == null || name.isEmpty()
                || !name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
            throw new IllegalArgumentException("Invalid property name: " + name);
        }
        return name;
    }

    //用于不需要存储到数据库的映射过滤
    private Boolean scape(Field field) {
        //排除UID
        if (field.getName().startsWith("serialVersionUID")) {
            return true;
        }

        //排除id
        if (field.getName().equals("id")) {
            // Skipping id keeps it out of the INSERT column list and the UPDATE SET list. Update
            // matches the row on id in its WHERE clause, and insertImpl keeps id for history
            // tables.
            return true;
        }

        //排除存储List
        if (field.getType().getSimpleName().indexOf("List") != -1) {
            // Matches on a substring of the type's simple name, so List, ArrayList and any type
            // whose simple name contains "List" are skipped.
            return true;
        }

        //排除存储对象
        if (EntityBase.class.isAssignableFrom(field.getType())) {
            return true;
        }
        return false;
    }

    //保存对象
    public <E extends EntityBase> String insert(E object) {
        return insertImpl(object, false);
    }

    //保存历史
    public <E extends EntityBase> String insertHistory(E object) {
        return insertImpl(object, true);
    }

    //保存对象
    public <E extends EntityBase> String insertImpl(E object, boolean isHistory) {
        Class clazz = object.getClass();
        // Pushes the class and each superclass up to Object, then pops them, so base-class fields
        // come first in the column list and the entity's own fields come last.
        Stack<Class> classes = new Stack<>();
        // push当前类
        classes.push(clazz);

        // push 父类
        while ((clazz = clazz.getSuperclass()) != null) {
            classes.push(clazz);
        }

        // push field
        List<Field> fields = new ArrayList<>();
        while (!classes.empty()) {
            clazz = classes.pop();
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        }

        SQL sql = new SQL() {
            {
                // The table is "d" plus the simple class name, snake-cased, so a TransactionOrder
                // writes to d_transaction_order, or to d_transaction_order_history for history
                // rows.
                INSERT_INTO(mysqlFormat("d" + object.getClass().getSimpleName() + (isHistory ? "_history" : "")));
                //插入值
                for (Field field : fields) {
                    //历史表需要保存 id field
                    if (!(isHistory && field.getName().equals("id")) && scape(field)) continue;
                    // For history inserts only the id rule of scape is lifted; lists, nested
                    // entities and serialVersionUID stay excluded.
                    String fieldName = field.getName();
                    VALUES(mysqlFormat(fieldName), "#{" + fieldName + "}");
                }
            }
        };
        return sql.toString();
    }

    //更新对象
    public <E extends EntityBase> String update(E object) {
        Class clazz = object.getClass();

        // push field
        List<Field> fields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
        // Unlike insertImpl, fields are gathered from the subclass first and then from each
        // superclass, so SET clauses follow that order.
        while ((clazz = clazz.getSuperclass()) != null) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        }
        SQL sql = new SQL() {
            {
                UPDATE(mysqlFormat("d" + object.getClass().getSimpleName()));
                for (Field field : fields) {
                    if (scape(field)) continue;
                    String fieldName = field.getName();
                    SET(mysqlFormat(fieldName) + " = #{" + fieldName + "}");
                }
                WHERE("id = #{id}");
            }
        };
        return sql.toString();
    }

    //更新对象的属性
    public String updatePartial(Map<String, Object> map) {
        // The map must carry ENTITY (the class that names the table), PARTIAL_UPDATES (property
        // names mapped to new values) and an id entry for the WHERE clause.
        Class<?> entity = (Class<?>) map.get("ENTITY");
        Map<String, Object> updates = (Map<String, Object>) map.get("PARTIAL_UPDATES");
        SQL sql = new SQL() {
            {
                UPDATE(mysqlFormat("d" + entity.getSimpleName()));
                Set<String> keys = updates.keySet();
                for (String key : keys) {
                    String name = propertyName(key);
                    Object value = updates.get(key);
                    // With {status: ACTIVE, note: "x"}, where ACTIVE is an enum, the output is
                    // status = 'ACTIVE' and note = #{PARTIAL_UPDATES.note}. A null value is
                    // written as a bare SQL null.
                    String rhs = value == null ? "null"
                            : value instanceof Enum ? sqlLiteral(value) : "#{PARTIAL_UPDATES." + name + "}";
                    SET(mysqlFormat(name) + " = " + rhs);
                }
                WHERE("id = #{id}");
            }
        };
        return sql.toString();
    }

    //获取对象IDs
    public String findAllIds(Map<String, Object> map) {
        // Writes into the caller's map, so the same map reused later still selects only id.
        map.put("SELECT_COLUMNS", "id");
        return this.findAll(map);
    }

    //多对象查询
    public String findAll(Map<String, Object> map) {
        Class<?> entity = (Class<?>) map.get("ENTITY");
        RowBounds rb = (RowBounds) map.get("RB");
        final Map<String, Object> whereMap = (Map<String, Object>) map.get("WHERE");
        final Map<String, List<Object>> whereInMap = (Map<String, List<Object>>) map.get("WHERE_IN");
        final List<BinaryBooleanExpression> expressions = (List<BinaryBooleanExpression>) map.get("BINARY_BOOLEAN_EXPRESSION");
        final String tablePrefix = (String) map.get("TABLE_TYPE");
        final String columns = map.get("SELECT_COLUMNS") == null ? "*" : (String) map.get("SELECT_COLUMNS");
        String sql = new SQL() {
            {
                SELECT(columns);
                FROM(mysqlFormat(tablePrefix + entity.getSimpleName()));
                // The MyBatis builder joins successive WHERE calls with AND, so the equality, IN
                // and expression filters must all hold.
                if (whereMap != null) {
                    Set<String> keys = whereMap.keySet();
                    for (String key : keys) {
                        String name = propertyName(key);
                        WHERE(mysqlFormat(name) + " = #{WHERE." + name + "}");
                    }
                }

                if (whereInMap != null) {
                    Set<String> keys = whereInMap.keySet();
                    for (String key : keys) {
                        String name = propertyName(key);
                        List<Object> values1 = whereInMap.get(key);
                        // One placeholder per element, indexed. Three values give
                        // #{WHERE_IN.x[0]},#{WHERE_IN.x[1]},#{WHERE_IN.x[2]}. An empty list matches
                        // no row.
                        String values = IntStream.range(0, values1.size())
                                .mapToObj(i -> "#{WHERE_IN." + name + "[" + i + "]}")
                                .collect(Collectors.joining(","));
                        WHERE(values1.isEmpty() ? "1 = 0" : mysqlFormat(name) + " in (" + values + ")");
                    }
                }

                if (expressions != null) {
                    for (BinaryBooleanExpression expr : expressions) {
                        String lhs = expr.getLhs() instanceof VarName ? ((VarName) expr.getLhs()).getName() : expr.getLhs().toString();
                        // A VarName on the right is a column, snake_cased like the left; any other
                        // value is quoted as it is. The operator text is inserted as returned by getOp.
                        String rhs = expr.getRhs() instanceof VarName ? mysqlFormat(propertyName(((VarName) expr.getRhs()).getName())) : sqlLiteral(expr.getRhs());
                        WHERE(mysqlFormat(propertyName(lhs)) + " " + expr.getBooleanOp().getOp() + " " + rhs);
                    }
                }
            }
        }.toString();

        if (rb != null) {
            // The RowBounds offset is multiplied by the limit, so it acts as a page number: offset
            // 2 with limit 10 gives LIMIT 10 OFFSET 20.
            sql = sql + " LIMIT " + rb.getLimit() + " OFFSET " + rb.getOffset() * rb.getLimit();
        }

        return sql;
    }

    //单对象查询
    public String findOne(Map<String, Object> map) throws BadRequestException {
        // Produces exactly the findAll statement; nothing here limits it to one row.
        return findAll(map);
    }
}
