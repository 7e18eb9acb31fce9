/*
 * Decrypts data in OpenSSL's "Salted__" format. The password and an 8-byte salt taken from the
 * header go through chained MD5 rounds to derive a 32-byte AES key and a 16-byte IV. These are
 * then handed to a plain AES-256-CBC decrypt. Checked exceptions escape unchecked through
 * @SneakyThrows.
 */
package io.github.syvitia.cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class CipherUtil {

    /**
     * 使用密码解密 AES-256 CBC 加密内容
     *
     * @param encrypted 包含Salted__格式数据的加密内容
     * @param password  加密密码
     * @return 字节数组 - 解密后的明文
     **/
    @SneakyThrows
    public static byte[] decryptAes256CbcByPassword(byte[] encrypted, String password) {
        return decryptAes256CbcByPassword(encrypted, password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 使用密码解密 AES-256 CBC 加密内容
     *
     * @param encrypted 包含Salted__格式数据的加密内容
     * @param password  加密密码
     * @return 字节数组 - 解密后的明文
     */
    @SneakyThrows
    public static byte[] decryptAes256CbcByPassword(byte[] encrypted, byte[] password) {

        // 使用OpenSSL的方式从密码中友好的生成密钥

        // 开始读取加密后的数据(密文); AES算法加密后,数据大小是AES算法的区块大小的整数倍，对于AES算法，区块为16字节
        // 以Salted__字符串前缀+salt的格式作为数据。
        // salt共8个字节
        byte[] saltedName = Arrays.copyOfRange(encrypted, 0, 8);
        // Input shorter than 8 bytes is zero-padded by copyOfRange and fails this check. Input of
        // 8 to 15 bytes can pass it, but then the later copyOfRange(16, length) throws.
        if (!Arrays.equals("Salted__".getBytes(StandardCharsets.ISO_8859_1), saltedName)) {
            throw new IllegalArgumentException(String.format("The first 8 bytes of the file content %s do not match %s", bytesToHex(saltedName), "Salted__"));
        }
        // 接下来的8个字节长度序列就是盐
        byte[] salt = Arrays.copyOfRange(encrypted, 8, 16);

        // 真正加密的数据在盐的后面
        encrypted = Arrays.copyOfRange(encrypted, 16, encrypted.length);

        // 计算密钥
        MessageDigest md = MessageDigest.getInstance("MD5");
        // digest() resets md, so each round starts fresh, and round one is MD5(password + salt).
        md.update(password);
        md.update(salt);
        // 第一次MD5哈希
        byte[] md51 = md.digest();
        md.update(md51);
        md.update(password);
        md.update(salt);

        // 2-1. 重新计算一个MD5值
        byte[] md52 = md.digest();
        // The two 16-byte digests together give the 32-byte key that AES-256 needs.
        byte[] key = concat(md51, md52);

        // 计算另一个IV
        md.update(md52);
        md.update(password);
        md.update(salt);
        // A third round, MD5(md52 + password + salt), yields the 16-byte IV.
        byte[] iv = md.digest();

        return decryptAes256Cbc(encrypted, key, iv);
    }

    /**
     * 解密AES CBC 加密内容
     *
     * @param encrypted 加密的内容
     * @param key       密钥
     * @param iv        初始向量
     * @return 解密后的明文
     */
    @SneakyThrows
    public static byte[] decryptAes256Cbc(byte[] encrypted, byte[] key, byte[] iv) {
        // 解密
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // A wrong password usually shows up as a padding failure from doFinal rather than as
        // garbage output.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher.doFinal(encrypted);
    }

    public static byte[] concat(byte[]... arrays) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            // Arrays are appended in argument order, and a null element throws.
            outputStream.write(array);
        }
        return outputStream.toByteArray();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02x prints the unsigned value, so (byte) -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
