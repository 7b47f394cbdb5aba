/*
 * Demonstrates lambdas by printing a circle area for each of six radii, then the radius list
 * itself. It then walks an Optional chain from a computer through its sound card and USB to a
 * version string.
 */
package net.misara.merchant.jdk8;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class TestLambda {

    public static void func(MyFunctionalInterface myFunctionalInterface){

    }

    public static void main(String[] args) {
        // 半径
        List<Double>  radiusList = Arrays.asList(1.0,2.0,3.0,4.0,5.0,6.0);

        MyFunctionalInterface myFunctionalInterface = radius -> Math.PI * radius * radius;

        // The area is π·r², so radius 2 prints about 12.566.
        radiusList.forEach(radius -> System.out.println(Math.PI * Math.pow(radius, 2)));

        System.out.println(radiusList);

        Computer computer = new Computer();
        // Each map gives an empty Optional when its step returns null. A new Computer has no sound
        // card, so this prints UNKNOWN.
        String version = Optional.ofNullable(computer).map(c -> c.getSoundCard()).map(s -> s.getUsb()).map(u -> u.getVersion()).orElse("UNKNOWN");
        System.out.println(version);
    }


}
