package com.soltevo.wfa.engine.context.functions;

import java.math.BigInteger;
import java.net.InetAddress;

public class PredefinedFunctions {

    public static long aton(String address) {
        String[] addrArray = address.split("\\.");

        long value = 0;
        for (int i = 0; i < 4; i++) {
           value = (value * 256) + Long.parseLong(addrArray[i]);
        }
        return value;
    }

    public static String ntoa(long value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
           if (sb.length() > 0) {
               sb.insert(0, '.');
           }
           sb.insert(0, value % 256);
           value /= 256;
        }
        return sb.toString();
    }


    /**
     * Get the next available IP address from IPAddress
     * @param ipAddress, a string that represents IP address e.g., 203.0.113.4
     * @return a string that represents the next IP address.
     */
    public static String getNextIP(String ipAddress) {
        return getNextIPByIncrement(ipAddress, 1);
    }


    /**
     * Get the next IP address from ipAddress using the incrementValue.
     * @param ipAddress, a string that represents IP address e.g., 203.0.113.4
     * @param incrementValue, the incremental value, it could be any value e.g.: 1,2,3,4 and so on.
     * @return a string that represents the next IP address.
     */
    public static String getNextIPByIncrement(String ipAddress, int incrementValue) {
        // Works for 4-byte and 16-byte addresses alike. A host name is looked up, not rejected.
        String newIpAddrStr = "";

        try {
            InetAddress inetAddrObj = InetAddress.getByName(ipAddress);
            byte[] inetAddrBytes = inetAddrObj.getAddress();

            BigInteger incrInetAddrValue = BigInteger.ZERO;
            for (byte byteVal : inetAddrBytes) {
                incrInetAddrValue = incrInetAddrValue.shiftLeft(8)
                        .add(new BigInteger(Long.toString(byteVal & 0xFF)));
            }
            incrInetAddrValue = incrInetAddrValue.add(BigInteger.valueOf(incrementValue));
            byte[] incrInetAddrBytes = incrInetAddrValue.toByteArray();

            byte[] finalIncrInetAddrBytes = new byte[inetAddrBytes.length];
            int startIndex = 0;
            if (incrInetAddrBytes.length != inetAddrBytes.length && incrInetAddrBytes[0] == 0) {
                startIndex = 1;
            }
            System.arraycopy(incrInetAddrBytes, startIndex, finalIncrInetAddrBytes,
                    (inetAddrBytes.length - incrInetAddrBytes.length + startIndex), (incrInetAddrBytes.length - startIndex));
            InetAddress incrInetAddrObj = InetAddress.getByAddress(finalIncrInetAddrBytes);
            newIpAddrStr = incrInetAddrObj.getHostAddress();
        } catch (Exception e) {
            // The empty string is never returned on failure, because throwException always throws.
            throwException("Failed to increment IP address for " + ipAddress);
        }
        return newIpAddrStr;
    }

    /**
     * Always throws. The String return type lets calls sit where a value is expected.
     */
    public static String throwException(String exceptionMessage) {
        throw new FunctionDefinitionRuntimeException(exceptionMessage);
    }

}
