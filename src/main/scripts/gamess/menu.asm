; Main menu script (MainMenuScreen): init when the menu is built, main on confirm, newGame from
; an empty save slot or the level panel. Items: 0 start, 1 sound, 2 help, 3 about, 4 more games,
; 5 ranking, 6 QQ community, 7 level select, 8 more free games, 9 exit.
func init 0
	push 10
	callapi menu.setMenuNum
	push "http://localhost:8080/more" ; opened from the more free games page (state 7)
	callapi menu.setExitUrl
	callapi menu.initQQRes
	push "231"                      ; the promotion page (right soft) shows two entries
	push "更多精彩游戏，敬请期待。"
	push "免费下载"
	callapi menu.initQQContent
	push "232"
	push "更多精彩游戏，敬请期待。"
	push "免费下载"
	callapi menu.initQQContent
	ret

func main 1
	callapi menu.getSelect
	mov L0, R
	jne L0, 0, @sound
	push 3                          ; save slots: new game or load
	callapi menu.setState
	ret
sound:
	jne L0, 1, @help
	push 8
	callapi menu.setState
	ret
help:
	jne L0, 2, @about
	push "游戏帮助\n方向键或2、4、6、8键：移动\n5键或确定键：攻击、对话、确认\n3、7、9、0、#键：快捷技能\n左软键：物品菜单\n右软键：系统菜单"
	callapi menu.setText
	ret
about:
	jne L0, 3, @more
	push "关于\n单机角色扮演游戏\n版本 1.0"
	callapi menu.setText
	ret
more:
	jne L0, 4, @rank
	push ""                         ; the address comes from GameCenterUrl
	push 1                          ; ask first
	callapi menu.setMore
	ret
rank:
	jne L0, 5, @forum
	callapi menu.enterScoreRank
	ret
forum:
	jne L0, 6, @level
	callapi menu.enterQQForum
	ret
level:
	jne L0, 7, @free
	push 9
	callapi menu.setState
	ret
free:
	jne L0, 8, @exit
	push 7
	callapi menu.setState
	ret
exit:
	push 5
	callapi menu.setState
	ret

func newGame 0
	callapi main.initGame
	push "/gamess/town.s"           ; the town's main loads the first map with the hero on it
	callapi temp.toScript
	ret
