import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.github.syvitia.cipher.CipherUtil;

/**
 * 解密 openssl enc -aes-256-cbc -md md5 加密的文件, 以UTF-8打印明文
 * 用法: java -cp target/classes examples/Decrypt.java FILE PASSWORD
 */
public class Decrypt {

    public static void main(String[] args) throws Exception {
        byte[] encrypted = Files.readAllBytes(Paths.get(args[0]));
        // The plaintext is decoded as UTF-8, with invalid bytes replaced rather than rejected, and
        // printed with no trailing newline.
        System.out.print(new String(CipherUtil.decryptAes256CbcByPassword(encrypted, args[1]), StandardCharsets.UTF_8));
    }
}
