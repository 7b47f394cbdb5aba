package net.misara.common.util.csv;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.misara.common.domain.TransactionDownloadVO;

/**
 * Writes transactions as CSV text in UTF-8: a header row of the TransactionDownloadVO field
 * names in declaration order (create_date, create_time, misara_transaction_id, ...), then one row
 * per item, each row ended by CRLF. A null value is an empty cell, and a BigDecimal is written in
 * plain digits (0.0000001, not 1E-7). A value that the caller has already wrapped in double
 * quotes (with inner quotes doubled) is written as it is; any other value that holds a comma, a
 * double quote or a line break is quoted here.
 */
public class CSVSerializer {

    private static final String SEPARATOR = ",";

    private static final String LINE_END = "\r\n";

    public static byte[] serialize(List<TransactionDownloadVO> items) throws IllegalAccessException {
        List<Field> columns = new ArrayList<>();
        for (Field field : TransactionDownloadVO.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            columns.add(field);
        }

        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                csv.append(SEPARATOR);
            }
            csv.append(cell(columns.get(i).getName()));
        }
        csv.append(LINE_END);

        if (items != null) {
            for (TransactionDownloadVO item : items) {
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) {
                        csv.append(SEPARATOR);
                    }
                    Object value = columns.get(i).get(item);
                    if (value instanceof BigDecimal) {
                        // plain digits, never exponent notation such as 1E-7
                        csv.append(((BigDecimal) value).toPlainString());
                    } else if (value != null) {
                        csv.append(cell(value.toString()));
                    }
                }
                csv.append(LINE_END);
            }
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String cell(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value;
        }
        if (value.contains(SEPARATOR) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
