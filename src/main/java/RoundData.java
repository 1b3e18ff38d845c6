/*
 * Reads /round.txt into memory once at construction; findValue returns the rest of the first line
 * that starts with key, or "" when no line matches.
 */
import java.io.IOException;
import java.io.InputStream;

	class RoundData{

		StringBuffer text;

		RoundData(){
			text=new StringBuffer();
			load();
		}

		public void load(){
			try{
				InputStream is = getClass().getResourceAsStream("/round.txt");

				byte[] b = new byte[1];
				// Reads one byte at a time and casts each to a char, so only single-byte text
				// keeps its characters; the added newline lets the last line be found.
				while(is.read(b)!=-1){
				    text.append((char)b[0]);
				}
				text.append('\n');
				is.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		public String findValue(String key){

				String value="",buf=new String(text);

				int p;
				do{
					p=buf.indexOf('\n',0);
					// Dropping the character before each newline suits CRLF lines, e.g.
					// "speed=5\r" with key "speed=" gives "5"; a line shorter than two characters
					// ends the search.
					if(p<2)break;
					String st=buf.substring(0,p-1);
					buf=buf.substring(p+1);
					if(st.startsWith(key)){
						value=st.substring(key.length());
						break;
					}

				}while(true);

				return value;
		}

	}
