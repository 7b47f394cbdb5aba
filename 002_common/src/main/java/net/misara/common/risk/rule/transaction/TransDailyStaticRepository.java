/*
 * Declares Spring Data JPA native queries that total d_transaction_order per day or read back
 * stored daily Refunds rows. Each query aliases its columns to the entity's snake_case names so
 * that rows map onto TransDailyStatic. Each also supplies a synthetic id, either a row counter
 * kept in a MySQL user variable that is reset by a cross-joined subquery, or a random number.
 * Dates are compared against utc_date(), so "today" follows the database's UTC date. The backslash
 * before := keeps the assignment from being read as a named parameter.
 */
package net.misara.common.risk.rule.transaction;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TransDailyStaticRepository  extends JpaRepository<TransDailyStatic, Long> {

    /**
     * Covers yesterday in UTC. Online, SpotPay and StaticPay fold into one Payment type, and
     * Refunds use abs(amount) as the pay amount. The row-numbered id only fills the entity's required id
     * column and is not a stored key.
     */
    @Query(value="SELECT (@row_id \\:= @row_id + 1) AS id, grouped.* FROM (SELECT DATE(create_date) AS date, organisation_id AS merchant_id, tran_type AS tran_type, currency AS ccy, count(1) AS count, sum(pay_amount) AS pay_amount, sum(pay_amountCNY) AS amount_cny\n" +
            "            FROM \n" +
            "            (SELECT create_date, organisation_id, CASE WHEN type IN ('Online', 'SpotPay', 'StaticPay') THEN 'Payment' ELSE type END AS tran_type, \n" +
            "            currency, \n" +
            "            CASE WHEN type IN ('Refunds') THEN abs(amount) ELSE pay_amount END AS pay_amount, \n" +
            "            pay_amountCNY \n" +
            "            FROM d_transaction_order\n" +
            "            ) result \n" +
            "            WHERE DATE(create_date) = subdate(utc_date(), 1)\n" +
            "            GROUP BY  date, merchant_id, tran_type, ccy) grouped, (SELECT @row_id \\:= 0) row_init ORDER BY date, merchant_id, tran_type, ccy", nativeQuery = true)
    List<TransDailyStatic> queryAll();


    /**
     * Returns today's Payment total for one merchant and currency, with Online, SpotPay and
     * StaticPay orders counted together. The grouping leaves at most one row, and with no matching
     * orders the result is null.
     */
    @Query(value="SELECT (SELECT FLOOR(RAND() * 99999)) AS id, DATE(create_date) as date, organisation_id as merchant_id, 'Payment' as tran_type, currency as ccy, count(1) as count, sum(pay_amount) as pay_amount, sum(pay_amountCNY) as amount_cny \n" +
            "FROM d_transaction_order \n" +
            "WHERE organisation_id = :merchant_id AND DATE(create_date) = utc_date() AND currency = :ccy AND type in ('Online', 'SpotPay', 'StaticPay')\n" +
            "group by date, merchant_id, ccy order by date, merchant_id, ccy LIMIT 1\n", nativeQuery = true)
    TransDailyStatic queryTodaySumPayment(@Param("merchant_id") String merchantId, @Param("ccy") String ccy);


    /**
     * Works like the payment query but covers Invoice orders only and labels the row Invoice.
     */
    @Query(value="SELECT (SELECT FLOOR(RAND() * 99999)) AS id, DATE(create_date) as date, organisation_id as merchant_id, 'Invoice' as tran_type, currency as ccy, count(1) as count, sum(pay_amount) as pay_amount, sum(pay_amountCNY) as amount_cny \n" +
            "FROM d_transaction_order \n" +
            "WHERE organisation_id = :merchant_id AND DATE(create_date) = utc_date() AND currency = :ccy AND type in ('Invoice')\n" +
            "group by date, merchant_id, ccy order by date, merchant_id, ccy LIMIT 1\n", nativeQuery = true)
    TransDailyStatic queryTodaySumInvoice(@Param("merchant_id") String merchantId, @Param("ccy") String ccy);


    /**
     * Sums one merchant's stored Refunds rows per currency over an inclusive window from 14 days
     * ago through today, which is 15 dates. The result rows carry today's date and an amount_cny
     * of 0.
     */
    @Query(value="SELECT (@row_id \\:= @row_id + 1) AS id, grouped.* FROM (SELECT utc_date() AS date, merchant_id, 'Refunds' AS tran_type, \n" +
            "ccy, sum(count) AS count, sum(pay_amount) AS pay_amount, 0 AS amount_cny\n" +
            " FROM d_transaction_daily_statistic \n" +
            " WHERE merchant_id = :merchant_id AND  tran_type = 'Refunds' AND \n" +
            " date BETWEEN utc_date() - INTERVAL 14 DAY AND utc_date()\n" +
            " GROUP BY merchant_id, ccy) grouped, (SELECT @row_id \\:= 0) row_init ORDER BY merchant_id, ccy\n", nativeQuery = true)
    List<TransDailyStatic> query2WeeksSumRefund(@Param("merchant_id") String merchantId);


    /**
     * Applies the same refund window to every merchant and returns one row per merchant and
     * currency.
     */
    @Query(value="SELECT (@row_id \\:= @row_id + 1) AS id, grouped.* FROM (SELECT utc_date() AS date, merchant_id, 'Refunds' AS tran_type, \n" +
            "ccy, sum(count) AS count, sum(pay_amount) AS pay_amount, 0 AS amount_cny\n" +
            " FROM d_transaction_daily_statistic \n" +
            " WHERE tran_type = 'Refunds' AND \n" +
            " date BETWEEN utc_date() - INTERVAL 14 DAY AND utc_date()\n" +
            " GROUP BY merchant_id, ccy) grouped, (SELECT @row_id \\:= 0) row_init ORDER BY merchant_id, ccy\n", nativeQuery = true)
    List<TransDailyStatic> query2WeeksSumRefund();
}
