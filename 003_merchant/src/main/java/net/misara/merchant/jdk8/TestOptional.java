/*
 * Exercises Optional by unwrapping a present value and comparing against a nullable string. It
 * also builds and prints two transactions, one with a null amount, then maps and filters an
 * Optional user.
 */
package net.misara.merchant.jdk8;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class TestOptional {

    public static Optional<String> getString(){
        String str = "hello";
        return Optional.of(str);
    }

    public static void main(String[] args) {
        Optional<String> xyz = getString();
        if(xyz.isPresent())
            System.out.println(xyz.get());

        String x = null;
        // Calling equals on the literal avoids a NullPointerException, since x is null here.
        if("liko".equals(x)) {
        }

        Txn txn1 = new Txn(1, "NZD", new BigDecimal(100));
        Txn txn2 = new Txn(2, "AUD", null);

        List<Txn> txnList = Arrays.asList(txn1, txn2);
        txnList.forEach(System.out::println);

        User user = new User();
        Optional<User> userOptional = Optional.of(user);

        // Falls back to the empty list only when getOrders returns null, because the user itself
        // is present.
        List<Order> r = userOptional.map(u -> u.getOrders()).orElse(Collections.EMPTY_LIST);

        // filter 的作用是第一步是用来过滤, 既使map 过滤放进去也是表达式输出是一个 new Optional
        // 当前指向的Optional 不变
        Optional<User> x2 = userOptional.filter(u -> "liko".equals(u.getName()));

        // Runs only when the filter matched. Appending one space raises the printed length by one,
        // e.g. 4 becomes 5.
        x2.ifPresent(u ->{
            int nameLen = u.getName().length();
            System.out.println(nameLen);
            u.setName(u.getName() + " ");
            nameLen = u.getName().length();
            System.out.println(nameLen);
        });

        // Would yield "liko" plus "sss" only for a matching name, and map skips a null name.
        Optional.ofNullable(user).map(u -> u.getName()).filter(n -> n.equals("liko")).map(n -> n + "sss");
        // The null check inside the predicate keeps equals from throwing; a match gets "xxx"
        // appended in place.
        Optional.ofNullable(user).filter(u -> u.getName() != null && u.getName().equals("liko")).ifPresent(u -> u.setName(u.getName() + "xxx"))     ;
    }

}
