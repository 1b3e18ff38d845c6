/**
 * Base for drawable items; SpriteList updates and draws each one by its layer number, 1 to 3.
 */
public abstract class  Sprite {

		 protected SpriteList spriteList;
		 public int x, y, layer ;
		 public int frame;
		 public int type;

		 public void setLayer(int layer){
		    this.layer=layer;
		 }

		 public abstract int update();


}
