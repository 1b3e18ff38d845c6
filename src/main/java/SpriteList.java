	/**
	 * Fixed table of sprites that renderAll turns into one frame: it has the canvas paint the
	 * background and monkey, then visits layers 1, 2 and 3 in turn, calling update on each sprite
	 * of that layer and drawing it only when update returns 0, then stones, stage, score, bonus
	 * and overlay before repainting. Sprites on other layers are neither updated nor drawn. remove
	 * and clear leave null slots that add refills from the lowest index; count tracks filled
	 * slots.
	 */
	public class SpriteList {

		/**
		 * Fixed 100 slots. When all are full, add stores nothing but still sets spriteList.
		 */
		private Sprite[]spriteList=new  Sprite[100];
		private int count ;
		private GameCanvas canvas;

		public SpriteList(GameCanvas canvas){
			this.canvas=canvas;
			count=0;
			for(int q=0;q<100;q++)
				spriteList[q]=null;
		}

		public void add(Sprite sprite){

			sprite.spriteList=this;

			for(int q=0;q<100;q++)
				if(spriteList[q]==null){
					spriteList[q]=sprite;
					count++;
					break;
				}
		}

		public void clear(){

			int num=0;
			for(int q=0;q<100&&num<count;q++){
				if(spriteList[q]!=null){
					spriteList[q]=null;
					num++;
				}
			}
			count=0;
		}

		public void remove(Sprite sprite){
			for(int q=0;q<100;q++){
				if(spriteList[q]==sprite){
					spriteList[q]=null;
					count--;
					break;
				}
			}
		}

		public void renderAll(){

			canvas.paintBackground();

			canvas.drawMonkey();

			for(int layer=1;layer<4;layer++){
				for(int q = 0; q <100; q++)
					if(spriteList[q]!=null&&spriteList[q].layer==layer){

						switch(spriteList[q].update()){

						case 0:
							canvas.drawSprite(spriteList[q]);
							break;
						case 1:
							break;
						}
					}
			}

			canvas.drawStones();
			canvas.drawStage();
			canvas.drawNumber(80, 0);
			canvas.drawBonus();
			canvas.drawOverlay();

			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
